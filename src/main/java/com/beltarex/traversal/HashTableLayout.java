/*
 * Adds the index of the field that holds the table array, resolved once on the collection class
 * and read by TableReader.getTable.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;

public abstract class HashTableLayout extends SizedLayout {
    private int initialCapacity;
    protected final int tableIndex;

    HashTableLayout(ClassInfo classDef, String sizeFieldName, String tableFieldName, int initialCapacity) {
        super(classDef, sizeFieldName);
        this.initialCapacity = initialCapacity;
        this.tableIndex = classDef.fieldIndex(tableFieldName);
    }
}
