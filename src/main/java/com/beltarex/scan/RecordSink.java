package com.beltarex.scan;

import com.beltarex.collect.PathNode;
import com.beltarex.heap.HeapRecord;

/**
 * Receives a tracked record found during the scan pass.
 */
@FunctionalInterface interface RecordSink {
    /**
     * Gets the matched counter's index and the value its decay() returned.
     */
    void record(final int index, final HeapRecord record, final long waste, final PathNode parent);
}
