/*
 * Layout for a hash set whose table holds the elements directly; on top of HashTableLayout it only
 * builds a HashSetWalker per instance.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

final class HashSetLayout extends HashTableLayout {

    HashSetLayout(ClassInfo classDef, String sizeFieldName, String arrayFieldName, int initialCapacity) {
        super(classDef, sizeFieldName, arrayFieldName, initialCapacity);
    }

    @Override
    public final AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new HashSetWalker(this, object, fields);
    }
}
