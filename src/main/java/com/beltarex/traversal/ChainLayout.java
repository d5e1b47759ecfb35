package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

class ChainLayout extends WalkerLayout {
    protected final ClassInfo sentinelClass;
    protected final int countIndex;
    protected final int headIndex;
    protected final int itemIndex;
    protected final int nextIndex;

    ChainLayout(ClassInfo hashSetClass, String countField, String headField, ClassInfo listClass, String itemField, String nextField, ClassInfo sentinelClass) {
        super(hashSetClass, listClass);
        this.sentinelClass = sentinelClass;

        this.countIndex = hashSetClass.fieldIndex(countField);
        this.headIndex = hashSetClass.fieldIndex(headField);

        int index;
        index = listClass.fieldIndex(itemField);
        this.itemIndex = index;

        this.nextIndex = listClass.fieldIndex(nextField);
    }

    @Override
    public AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new ChainWalker(this, object, fields);
    }
}
