/*
 * Layout for a chain of nodes of one class, each holding a key and a value and linked through an
 * outer field. The chain ends at a node of the empty class, which is also passed to the base
 * layout. Field names are resolved once, with the alternative spellings given to fieldIndex.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

final class OuterChainLayout extends WalkerLayout {
    final ClassInfo emptyClass;
    final int keyIndex, valueIndex, outerIndex;

    OuterChainLayout(ClassInfo clazz, ClassInfo emptyClass) {
        super(clazz, emptyClass);
        this.emptyClass = emptyClass;

        this.keyIndex = clazz.fieldIndex("key");
        this.valueIndex = clazz.fieldIndex("value|_value");
        this.outerIndex = clazz.fieldIndex("$outer|_init");
    }

    @Override
    public final AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new OuterChainWalker(this, object, fields);
    }
}
