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
    private int cachedSize = -1;
    private int cachedCount = -1;
    private SegmentedHashMapExtractor owner;

    /**
     * Constructs a segmented hash map walker.
     */
    SegmentedHashMapWalker(SegmentedHashMapExtractor ext, InstanceRecord i, HeapValue[] r) {
        super(i, r, ext);
        this.owner = ext;
    }

    @Override
    public final int getSize() {
        if (this.cachedSize >= 0) {
            return this.cachedSize;
        }
        this.cachedSize = 0;
        HeapValue segmentsVal = this.fields[this.owner.segmentsIndex];
        if (!(segmentsVal instanceof ObjectArrayRecord)) {
            return 0;
        }
        int[] segments = ((ObjectArrayRecord)segmentsVal).readIds();
        HeapIndex index = ((ObjectArrayRecord)segmentsVal).heapIndex;
        for (int idSegments : segments) {
            if (idSegments == 0) continue;
            InstanceRecord seg = (InstanceRecord)index.getRecord(idSegments);
            HeapValue[] segFields = seg.readFields();
            this.cachedSize += ((IntValue)segFields[this.owner.countIndex]).value;
        }
        return this.cachedSize;
    }

    @Override
    public final int getCapacity() {
        if (this.cachedCount >= 0) {
            return this.cachedCount;
        }
        this.cachedCount = 0;
        HeapValue segmentsVal = this.fields[this.owner.segmentsIndex];
        if (!(segmentsVal instanceof ObjectArrayRecord)) {
            return this.cachedCount;
        }
        ObjectArrayRecord segments = (ObjectArrayRecord)segmentsVal;
        int[] segIds = segments.readIds();
        HeapIndex idx = segments.heapIndex;
        for (int segId : segIds) {
            if (segId == 0) continue;
            InstanceRecord seg = (InstanceRecord)idx.getRecord(segId);
            HeapValue[] segFields = seg.readFields();
            HeapValue tblVal = segFields[this.owner.tableIndex];
            if (!(tblVal instanceof ObjectArrayRecord)) continue;
            this.cachedCount += ((ObjectArrayRecord)tblVal).length;
        }
        return this.cachedCount;
    }

    @Override
    public final void walk(PairPredicate predicate, Consumer consumer) {
        this.implSize = this.object.getSize();
        HeapValue segmentsVal = this.fields[this.owner.segmentsIndex];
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
            HeapValue syncVal = segFields[this.owner.syncIndex];
            if (syncVal instanceof InstanceRecord) {
                this.accumulate((InstanceRecord)syncVal);
                consumer.accept(syncVal);
            }
            HeapValue tableVal = segFields[this.owner.tableIndex];
            if (!(tableVal instanceof ObjectArrayRecord)) continue;
            ObjectArrayRecord table = (ObjectArrayRecord)tableVal;
            this.accumulate(table);
            consumer.accept(table);
            int[] bucketIds = table.readIds();
            int nextIdx = this.owner.nextIndex;
            int keyIdx = this.owner.keyIndex;
            int valIdx = this.owner.valueIndex;
            boolean ok = true;
            buckets:
            for (int bucketId : bucketIds) {
                if (bucketId == 0) continue;
                InstanceRecord entry = (InstanceRecord)index.getRecord(bucketId);
                while (entry != null && !entry.isVisited()) {
                    this.accumulate(entry);
                    consumer.accept(entry);
                    HeapValue[] entryFields = entry.readFields();
                    HeapValue keyVal = entryFields[keyIdx];
                    ReferenceValue key = keyVal instanceof ReferenceValue ? (ReferenceValue)keyVal : null;
                    HeapValue valueVal = entryFields[valIdx];
                    ReferenceValue value = valueVal instanceof ReferenceValue ? (ReferenceValue)valueVal : null;
                    if ((key != null || value != null) && !predicate.accept(key, value)) {
                        ok = false;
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
