/*
 * Layout for wrapper collections: it resolves the index of the field that links to the inner
 * collection and keeps the registry that IndirectWalker asks for the inner walker.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

final class IndirectWalkerFactory extends WalkerLayout {
    final int fieldIndex;
    final CollectionRegistry registry;

    IndirectWalkerFactory(ClassInfo classDef, String fieldName, CollectionRegistry registry) {
        super(classDef);
        this.fieldIndex = classDef.fieldIndex(fieldName);
        this.registry = registry;
    }

    @Override
    public final AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new IndirectWalker(this, object, fields);
    }
}
