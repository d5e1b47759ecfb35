/*
 * Walks a hash set stored as a flat table: it counts and visits the table array, then passes the
 * record in each non-empty slot to an ObjectPredicate until one is rejected. Elements are neither
 * visited nor added to implSize, which ends as the set object plus the table.
 */
package com.beltarex.traversal;

import com.beltarex.heap.HeapIndex;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.ObjectArrayRecord;
import java.util.function.Consumer;

final class HashSetWalker extends AbstractWalker implements TableReader, FilteringWalker {
    private HashSetLayout layout;

    HashSetWalker(HashSetLayout layout, InstanceRecord object, HeapValue[] fields) {
        super(object, fields, layout);
        this.layout = layout;
    }

    private int capacity;
    @Override
    public final int getCapacity() {
        return capacity;
    }

    @Override
    public final void walk(ObjectPredicate filter, Consumer<HeapRecord> visit) {
        implSize = object.getSize();
        ObjectArrayRecord table = getTable();
        if (table == null) {
            return;
        }
        capacity = table.length;
        accumulate(table);
        visit.accept(table);
        int count = getSize();

        // A zero size field skips the slots; id 0 below is an empty slot.
        if (count == 0) {
            return;
        }
        int[] ids = table.readIds();
        HeapIndex idx = table.heapIndex;
        for (int id : ids) {
            if (id == 0) {
                continue;
            }
            if (!filter.accept(idx.getRecord(id))) {
                return;
            }
        }
    }
}
