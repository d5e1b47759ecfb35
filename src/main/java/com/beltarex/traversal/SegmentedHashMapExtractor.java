/*
 * Resolves field positions for the segment-based ConcurrentHashMap: the segments array on the map,
 * the table, count and sync fields on each segment, and the next, key and value fields on each
 * entry. Every lookup is mandatory, so a missing field stops registration. Each instance is walked
 * by a SegmentedHashMapWalker that shares these indices.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

/**
 * Extractor for segmented hash map layouts.
 * Caches field indices for direct field array access.
 */
final class SegmentedHashMapExtractor extends WalkerLayout {
    final int segmentsIndex;
    final int tableIndex;
    final int countIndex;
    final int syncIndex;
    final int nextIndex;
    final int keyIndex;
    final int valueIndex;

    SegmentedHashMapExtractor(ClassInfo collectionClass, ClassInfo segmentClass, ClassInfo entryClass) {
        super(collectionClass, segmentClass, entryClass,
              segmentClass,
              entryClass);
        this.segmentsIndex = collectionClass.fieldIndex("segments");
        this.tableIndex = segmentClass.fieldIndex("table");
        this.countIndex = segmentClass.fieldIndex("count");
        this.syncIndex = segmentClass.fieldIndex("sync");
        this.nextIndex = entryClass.fieldIndex("next");
        this.keyIndex = entryClass.fieldIndex("key");
        this.valueIndex = entryClass.fieldIndex("value");
    }

    @Override
    public final AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new SegmentedHashMapWalker(this, object, fields);
    }
}
