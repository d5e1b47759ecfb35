/*
 * Walks a chained hash table: it counts and visits the table array, then follows each non-empty
 * slot's entry chain, visiting entries and offering their key and value to a PairPredicate. Table
 * and entry sizes go through accumulate on top of the map object's own size. The walk ends at the
 * first rejected pair or at a slot or entry that does not match the layout; an entry that was
 * already visited ends only its chain.
 */
package com.beltarex.traversal;

import com.beltarex.heap.HeapIndex;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.ObjectArrayRecord;
import com.beltarex.heap.ReferenceValue;
import java.util.function.Consumer;

class HashMapWalker extends AbstractWalker implements TableReader, PairWalker {
    private HashMapLayout layout;

    HashMapWalker(HashMapLayout layout, InstanceRecord object, HeapValue[] fields) {
        super(object, fields, layout);
        this.layout = layout;
    }

    /**
     * Stays 0 until walk finds a table, then holds the table length.
     */
    private int capacity;
    @Override
    public final int getCapacity() {
        return capacity;
    }

    @Override
    public void walk(PairPredicate filter, Consumer<HeapRecord> visit) {
        implSize = object.getSize();
        ObjectArrayRecord table = getTable();
        if (table == null) {
            return;
        }
        capacity = table.length;
        accumulate(table);
        visit.accept(table);

        int count = getSize();
        // A zero size field skips reading the slots, although the table is already counted.
        if (count == 0) {
            return;
        }
        int[] ids = table.readIds();
        HeapIndex idx = table.heapIndex;
        for (int id : ids) {
            // Id 0 is an empty slot.
            if (id == 0) {
                continue;
            }
            HeapRecord bucket = idx.getRecord(id);
            // A slot holding no instance is marked visited and ends the whole walk, not just this
            // slot.
            if (!(bucket instanceof InstanceRecord)) {
                bucket.markVisited();
                return;
            }
            InstanceRecord entry = (InstanceRecord) bucket;

            while (entry != null) {
                // Only this chain ends here; the loop goes on with the next slot.
                if (entry.isVisited()) {
                    break;
                }

                // Entry classes are compared by identity with the layout's entry class.
                if (entry.getClassInfo() != layout.entryClass) {
                    entry.markVisited();
                    return;
                }
                accumulate(entry);
                visit.accept(entry);

                HeapValue[] fields = entry.readFields();
                HeapValue fk = fields[layout.keyIndex];
                ReferenceValue key = (fk instanceof ReferenceValue) ? (ReferenceValue) fk : null;

                HeapValue v = fields[layout.valueIndex];
                ReferenceValue value = (v instanceof ReferenceValue) ? (ReferenceValue) v : null;

                // A pair with neither a key nor a value reference is not offered to the filter.
                if (key != null || value != null) {
                    if (!filter.accept(key, value))
                        return;
                }

                if (layout.nextIndex != -1) {
                    HeapValue nr = fields[layout.nextIndex];
                    InstanceRecord next = (nr instanceof InstanceRecord) ? (InstanceRecord) nr : null;
                    if (next != null && next.flagIndex == entry.flagIndex) {
                        // entry links to itself
                        next = null;
                    }
                    entry = next;
                }
                else {
                    entry = null;
                }
            }
        }
    }

}
