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

        this.countIndex = hashSetClass.getFieldIndex(countField);
        this.headIndex = hashSetClass.getFieldIndex(headField);

        int index;
        index = listClass.getFieldIndex(itemField);
        this.itemIndex = index;

        this.nextIndex = listClass.getFieldIndex(nextField);
    }

    @Override
    public AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new ChainWalker(this, object, fields);
    }
}
