package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

final class ListLayout extends ChainLayout {
    int valueIndex;

    ListLayout(ClassInfo hashSetClass, ClassInfo listClass, ClassInfo fakeReferenceClass) {
        super(hashSetClass, "count", "head", listClass, "item", "next", null);

        markFieldsUsed(listClass);

        int index;
        index = fakeReferenceClass.fieldIndex("value");
        this.valueIndex = index;
    }

    @Override
    public final AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new ListWalker(this, object, fields);
    }
}
