package com.beltarex.analysis;

import com.beltarex.heap.InstanceRecord;
import com.beltarex.license.MarkupFormatter;

/**
 * Returns null when an instance cannot be described. The boolean asks implementations to prefix
 * the class reference.
 */
interface ValuePrinter {
    // Main contract for printing a record instance
    String print(InstanceRecord record, MarkupFormatter formatter, boolean useBraces);
}
