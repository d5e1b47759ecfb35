/*
 * Walks a map whose entries sit in a dense entries array. The table array is counted and reported
 * first, then the entries array and each non-empty entry, whose key and value are offered to the
 * predicate. Size is the entries array length. Capacity is known only after walk has run.
 */
package com.beltarex.traversal;

import com.beltarex.heap.HeapIndex;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.ObjectArrayRecord;
import com.beltarex.heap.ReferenceValue;
import java.util.function.Consumer;

final class MapWalker extends AbstractWalker implements PairWalker {
    private MapLayout layout;
    /**
     * Stays 0 until walk finds an entries array, then holds that array's length; calling
     * getCapacity before walk returns 0.
     */
    private int capacity;

    MapWalker(MapLayout layout, InstanceRecord object, HeapValue[] fields) {
        super(object, fields, layout);
        this.layout = layout;
    }

    @Override
    public final int getSize() {
        HeapValue entriesValue;
        // No entries array means a size of 0.
        if (!((entriesValue = this.fields[this.layout.entriesIndex]) instanceof ObjectArrayRecord)) {
            return 0;
        }
        ObjectArrayRecord entries = (ObjectArrayRecord)entriesValue;
        return entries.length;
    }

    @Override
    public final int getCapacity() {
        return this.capacity;
    }

    @Override
    public final void walk(PairPredicate predicate, Consumer consumer) {
        this.implSize = this.object.getSize();

        HeapValue tableValue;
        // The table array is counted and reported even when the map has no entries array.
        if ((tableValue = this.fields[this.layout.tableIndex]) instanceof ObjectArrayRecord) {
            ObjectArrayRecord table = (ObjectArrayRecord) tableValue;

            this.accumulate(table);
            consumer.accept(table);
        }

        HeapValue entriesValue;
        if (!((entriesValue = this.fields[this.layout.entriesIndex]) instanceof ObjectArrayRecord)) {
            return;
        }
        ObjectArrayRecord entries = (ObjectArrayRecord) entriesValue;

        this.capacity = entries.length;

        int id;
        this.accumulate(entries);
        consumer.accept(entries);
        int[] ids = entries.readIds();
        HeapIndex manager = entries.heapIndex;
        int index;
        int count = ids.length;
        for (index = 0; index < count; index++) {
            // An id of 0 is an empty slot. Unlike the trie walkers, this walk does not check
            // entries for visited status.
            if ((id = ids[index]) != 0) {
                InstanceRecord entry = (InstanceRecord) manager.getRecord(id);

                this.accumulate(entry);
                consumer.accept(entry);

                HeapValue[] entryFields = entry.readFields();
                HeapValue keySlot;
                keySlot = entryFields[this.layout.keyIndex]; ReferenceValue key = (keySlot instanceof ReferenceValue) ? (ReferenceValue) keySlot : null;
                HeapValue valueSlot;
                valueSlot = entryFields[this.layout.valueIndex]; ReferenceValue value = (valueSlot instanceof ReferenceValue) ? (ReferenceValue) valueSlot : null;
                // A rejection ends the whole walk, and later entries are neither counted nor
                // reported. Example: with ids [5, 0, 9], rejecting entry 5 leaves entry 9
                // uncounted. An entry whose key and value are both non-references skips the
                // predicate.
                if ((key != null || value != null) && !predicate.accept(key, value)) {
                    return;
                }
            }
        }
    }
}
