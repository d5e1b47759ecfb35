/*
 * Reads the table array as alternating key and value slots. It counts and visits only the array
 * itself, then passes each key and value record pair to a PairPredicate until one is rejected.
 */
package com.beltarex.traversal;

import com.beltarex.heap.HeapIndex;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.ObjectArrayRecord;
import java.util.function.Consumer;

/**
 * Walks tables that store keys and values in alternating slots
 */
final class PairTableWalker extends AbstractWalker implements TableReader, PairWalker {
    private PairTableLayout layout;

    PairTableWalker(PairTableLayout layout, InstanceRecord object, HeapValue[] fields) {
        super(object, fields, layout);
        this.layout = layout;
    }

    private int capacity;
    @Override
    public final int getCapacity() {
        return capacity;
    }

    @Override
    public final int getStride() {
        return 2;
    }

    @Override
    public final void walk(PairPredicate filter, Consumer<HeapRecord> visit) {
        implSize = object.getSize();
        ObjectArrayRecord table = getTable();
        if (table == null) {
            return;
        }
        // Two slots make one entry, so a 32-slot array gives a capacity of 16.
        capacity = table.length / 2;
        accumulate(table);
        visit.accept(table);

        int count = getSize();
        if (count == 0) {
            return;
        }
        int[] ids = table.readIds();
        HeapIndex idx = table.heapIndex;
        HeapRecord keyNode = null;
        // isKey flips after every slot: even positions load the key and odd positions pair it with
        // their value. With an odd array length, the last key is never offered.
        boolean isKey = true;
        for (int id : ids) {
            if (isKey) {
                keyNode = idx.getRecord(id);
            } else {
                HeapRecord valueNode = idx.getRecord(id);
                // Ignoring null:null entries
                if (keyNode != null || valueNode != null) {
                    if (!filter.accept(keyNode, valueNode))
                        return;
                }
            }
            isKey = !isKey;
        }
    }
}
