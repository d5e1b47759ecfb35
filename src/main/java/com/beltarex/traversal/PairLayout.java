package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

final class PairLayout extends WalkerLayout {
    final int keyIndex, valueIndex;

    PairLayout(ClassInfo clazz, String keyField, String valueField, ClassInfo filterClass) {
        super(clazz, filterClass);
        this.keyIndex = clazz.fieldIndex(keyField);
        this.valueIndex = clazz.fieldIndex(valueField);
    }

    @Override
    public final AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new PairFieldWalker(this, object, fields);
    }
}
