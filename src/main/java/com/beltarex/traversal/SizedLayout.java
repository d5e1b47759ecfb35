/*
 * Resolves the size field index once per collection class and shares it with every walker built
 * from the layout.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;

public abstract class SizedLayout extends WalkerLayout {
    protected final int sizeIndex;

    SizedLayout(ClassInfo classDef, String sizeFieldName) {
        super(classDef);
        this.sizeIndex = classDef.fieldIndex(sizeFieldName);
    }
}
