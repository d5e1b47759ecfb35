/*
 * Layout for a linked list of pair nodes. It resolves the caller-named element and next fields on
 * the node class, passes emptyClass to the base layout, and creates PairFieldWalker instances.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

final class PairLayout extends WalkerLayout {
    final int elementIndex, nextIndex;

    PairLayout(ClassInfo clazz, String elementField, String nextField, ClassInfo emptyClass) {
        super(clazz, emptyClass);
        this.elementIndex = clazz.fieldIndex(elementField);
        this.nextIndex = clazz.fieldIndex(nextField);
    }

    @Override
    public final AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new PairFieldWalker(this, object, fields);
    }
}
