/*
 * Layout for a map that keeps its entries in a dense entries array next to a table array. It
 * resolves those two fields on the map class and the key and value fields on the entry class. It
 * creates MapWalker instances that read them by index.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

public final class MapLayout extends WalkerLayout {
    final int entriesIndex, tableIndex, keyIndex, valueIndex;

    MapLayout(ClassInfo clazz, ClassInfo entryClass) {
        super(clazz, entryClass);
        this.entriesIndex = clazz.fieldIndex("entries");
        this.tableIndex = clazz.fieldIndex("table");

        this.keyIndex = entryClass.fieldIndex("key");
        this.valueIndex = entryClass.fieldIndex("value");
    }

    @Override
    public final AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new MapWalker(this, object, fields);
    }
}
