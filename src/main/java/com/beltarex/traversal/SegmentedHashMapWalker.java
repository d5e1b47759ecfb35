/*
 * Walks a segment-based hash map instance by following its segments array into each segment's
 * bucket table and along every entry chain. getSize and getCapacity each sum over the segments and
 * cache the total, using -1 to mean not yet computed. walk reports every structural object it
 * passes to both accumulate and the consumer, and hands each entry's key and value to the
 * predicate. The whole walk stops when the predicate refuses. Heap ids of 0 are null slots and are
 * skipped.
 */
package com.beltarex.traversal;

import com.beltarex.heap.HeapIndex;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.IntValue;
import com.beltarex.heap.ObjectArrayRecord;
import com.beltarex.heap.ReferenceValue;
import java.util.function.Consumer;

/**
 * Walker for segmented hash maps such as the segment-based ConcurrentHashMap.
 * Traverses segment array, hash entries, and supports size calculation across all segments.
 */
final class SegmentedHashMapWalker extends AbstractWalker implements PairWalker {
    /**
     * Both caches use -1 to mean not computed; any computed total is at least 0.
     */
    private int cachedSize = -1;
    private int cachedCapacity = -1;
    private SegmentedHashMapExtractor layout;

    /**
     * Constructs a segmented hash map walker.
     */
    SegmentedHashMapWalker(SegmentedHashMapExtractor layout, InstanceRecord object, HeapValue[] fields) {
        super(object, fields, layout);
        this.layout = layout;
    }

    @Override
    public final int getSize() {
        if (this.cachedSize >= 0) {
            return this.cachedSize;
        }
        // Set to 0 before the checks, so a map without a segments array caches 0 and later calls
        // return it at once.
        this.cachedSize = 0;
        HeapValue segmentsVal = this.fields[this.layout.segmentsIndex];
        if (!(segmentsVal instanceof ObjectArrayRecord)) {
            return 0;
        }
        int[] segments = ((ObjectArrayRecord)segmentsVal).readIds();
        HeapIndex index = ((ObjectArrayRecord)segmentsVal).heapIndex;
        for (int idSegments : segments) {
            // Id 0 is an empty slot. Each present segment is read as an instance whose count field
            // holds an IntValue; for example, counts 2, 0 and 5 give 7.
            if (idSegments == 0) continue;
            InstanceRecord seg = (InstanceRecord)index.getRecord(idSegments);
            HeapValue[] segFields = seg.readFields();
            this.cachedSize += ((IntValue)segFields[this.layout.countIndex]).value;
        }
        return this.cachedSize;
    }

    @Override
    public final int getCapacity() {
        if (this.cachedCapacity >= 0) {
            return this.cachedCapacity;
        }
        this.cachedCapacity = 0;
        HeapValue segmentsVal = this.fields[this.layout.segmentsIndex];
        if (!(segmentsVal instanceof ObjectArrayRecord)) {
            return this.cachedCapacity;
        }
        ObjectArrayRecord segments = (ObjectArrayRecord)segmentsVal;
        int[] segIds = segments.readIds();
        HeapIndex idx = segments.heapIndex;
        for (int segId : segIds) {
            if (segId == 0) continue;
            InstanceRecord seg = (InstanceRecord)idx.getRecord(segId);
            HeapValue[] segFields = seg.readFields();
            HeapValue tblVal = segFields[this.layout.tableIndex];
            // A segment without a table array adds nothing. For example, tables of length 16 and 8
            // in two segments give 24.
            if (!(tblVal instanceof ObjectArrayRecord)) continue;
            this.cachedCapacity += ((ObjectArrayRecord)tblVal).length;
        }
        return this.cachedCapacity;
    }

    @Override
    public final void walk(PairPredicate predicate, Consumer consumer) {
        // implSize starts at the map object's own size, before the segments array, segments, sync
        // objects, tables and entries are accumulated.
        this.implSize = this.object.getSize();
        HeapValue segmentsVal = this.fields[this.layout.segmentsIndex];
        if (!(segmentsVal instanceof ObjectArrayRecord)) {
            return;
        }
        ObjectArrayRecord segmentsArray = (ObjectArrayRecord)segmentsVal;
        this.accumulate(segmentsArray);
        consumer.accept(segmentsArray);
        int[] segmentIds = segmentsArray.readIds();
        HeapIndex index = segmentsArray.heapIndex;
        for (int segmentId : segmentIds) {
            if (segmentId == 0) continue;
            InstanceRecord segment = (InstanceRecord)index.getRecord(segmentId);
            this.accumulate(segment);
            consumer.accept(segment);
            HeapValue[] segFields = segment.readFields();
            HeapValue syncVal = segFields[this.layout.syncIndex];
            // Only an instance held in sync is reported; any other value is skipped.
            if (syncVal instanceof InstanceRecord) {
                this.accumulate((InstanceRecord)syncVal);
                consumer.accept(syncVal);
            }
            HeapValue tableVal = segFields[this.layout.tableIndex];
            if (!(tableVal instanceof ObjectArrayRecord)) continue;
            ObjectArrayRecord table = (ObjectArrayRecord)tableVal;
            this.accumulate(table);
            consumer.accept(table);
            int[] bucketIds = table.readIds();
            // The indices are copied to locals once per table.
            int nextIdx = this.layout.nextIndex;
            int keyIdx = this.layout.keyIndex;
            int valIdx = this.layout.valueIndex;
            boolean ok = true;
            buckets:
            for (int bucketId : bucketIds) {
                if (bucketId == 0) continue;
                InstanceRecord entry = (InstanceRecord)index.getRecord(bucketId);
                // A chain ends at a null or non-instance next value, at an entry already marked
                // visited, or at an entry that links to itself.
                while (entry != null && !entry.isVisited()) {
                    this.accumulate(entry);
                    consumer.accept(entry);
                    HeapValue[] entryFields = entry.readFields();
                    HeapValue keyVal = entryFields[keyIdx];
                    ReferenceValue key = keyVal instanceof ReferenceValue ? (ReferenceValue)keyVal : null;
                    HeapValue valueVal = entryFields[valIdx];
                    ReferenceValue value = valueVal instanceof ReferenceValue ? (ReferenceValue)valueVal : null;
                    // The predicate sees only entries with a key or value reference. An entry with
                    // neither is still accumulated and reported.
                    if ((key != null || value != null) && !predicate.accept(key, value)) {
                        ok = false;
                        // The labelled break leaves only the bucket loop. The ok flag then makes
                        // the method return, so the remaining segments are not walked either.
                        break buckets;
                    }
                    InstanceRecord previous = entry;
                    HeapValue nextEntryVal = entryFields[nextIdx];
                    entry = nextEntryVal instanceof InstanceRecord ? (InstanceRecord)nextEntryVal : null;
                    // stop on an entry that links to itself
                    if (entry == previous) {
                        entry = null;
                    }
                }
            }
            if (!ok) {
                return;
            }
        }
    }
}
