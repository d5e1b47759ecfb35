package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

final class LinkedHashMapLayout extends HashMapLayout {
    final int headerIndex;

    LinkedHashMapLayout(ClassInfo mapClass, ClassInfo entryClass) {
        super(mapClass, "size", "table", 16, entryClass, "next", "key", "value");
        this.headerIndex = mapClass.fieldIndex("header|head");
    }

    @Override
    public final AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new LinkedHashMapWalker(this, object, fields);
    }
}
