/*
 * Describes a linked-chain collection for ChainWalker. It resolves, once per class pair, the
 * indexes of the collection's count and head fields and the node's item and next fields, so
 * walkers read them by index rather than by name. An optional sentinel node class marks the end of
 * the chain. createWalker binds one instance's field values to this layout.
 */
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

    ChainLayout(ClassInfo collectionClass, String countField, String headField, ClassInfo nodeClass, String itemField, String nextField, ClassInfo sentinelClass) {
        super(collectionClass, nodeClass);
        this.sentinelClass = sentinelClass;

        this.countIndex = collectionClass.fieldIndex(countField);
        this.headIndex = collectionClass.fieldIndex(headField);

        this.itemIndex = nodeClass.fieldIndex(itemField);

        this.nextIndex = nodeClass.fieldIndex(nextField);
    }

    @Override
    public AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new ChainWalker(this, object, fields);
    }
}
