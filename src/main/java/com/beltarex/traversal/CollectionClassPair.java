/*
 * Holds a collection class together with the node or implementation class found for it in one
 * lookup.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;

/**
 * Pair of collection and implementation class descriptors.
 */
final class CollectionClassPair {
    final ClassInfo collectionClass;
    final ClassInfo implClass;

    CollectionClassPair(ClassInfo collectionClass, ClassInfo implClass) {
        this.collectionClass = collectionClass;
        this.implClass = implClass;
    }
}
