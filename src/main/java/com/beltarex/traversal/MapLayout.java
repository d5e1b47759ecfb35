package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

public final class MapLayout extends WalkerLayout {
    final int entriesIndex, tableIndex, keyIndex, valueIndex;

    MapLayout(ClassInfo clazz, ClassInfo entryClass) {
        super(clazz, entryClass, entryClass.snapshot.classById(entryClass.index));
        this.entriesIndex = clazz.getFieldIndex("entries");
        this.tableIndex = clazz.getFieldIndex("table");

        this.keyIndex = entryClass.getFieldIndex("key");
        this.valueIndex = entryClass.getFieldIndex("value");
    }

    @Override
    public final AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new MapWalker(this, object, fields);
    }
}
