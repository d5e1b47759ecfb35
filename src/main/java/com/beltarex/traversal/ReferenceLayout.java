/*
 * Layout for a wrapper object whose named field references another collection. ReferenceWalker
 * uses the registry supplied here to build the walker for that inner collection.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

public final class ReferenceLayout extends WalkerLayout {
    final int fieldIndex;
    final CollectionRegistry registry;

    ReferenceLayout(ClassInfo clazz, String fieldName, CollectionRegistry registry) {
        super(clazz);
        this.fieldIndex = clazz.fieldIndex(fieldName);
        this.registry = registry;
    }

    @Override
    public final AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new ReferenceWalker(this, object, fields);
    }
}
