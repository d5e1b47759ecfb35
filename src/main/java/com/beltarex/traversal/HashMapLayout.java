package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

class HashMapLayout extends HashTableLayout {
    final int nextIndex;
    final int referentIndex;
    final int valueIndex;

    // Class expected for every entry of the table
    final ClassInfo refClass;

    HashMapLayout(ClassInfo classDef, String sizeFieldName, String tableFieldName, int initialCapacity,
                  ClassInfo refClass, String nextField, String refField, String valueField) {
        super(classDef, sizeFieldName, tableFieldName, initialCapacity);
        markFieldsUsed(refClass, refClass.superClass);
        // nextField may be absent
        nextIndex = (nextField != null) ? refClass.fieldIndex(nextField) : -1;
        referentIndex = refClass.fieldIndex(refField);
        valueIndex = refClass.fieldIndex(valueField);
        this.refClass = refClass;
    }

    @Override
    public AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new HashMapWalker(this, object, fields);
    }
}
