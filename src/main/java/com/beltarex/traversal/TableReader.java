/*
 * Fetches the table array from the field that HashTableLayout points to, and gives null when that
 * field holds no object array.
 */
package com.beltarex.traversal;

import com.beltarex.heap.HeapValue;
import com.beltarex.heap.ObjectArrayRecord;

interface TableReader extends SizeFieldReader {
    default ObjectArrayRecord getTable() {
        int i = ((HashTableLayout) getLayout()).tableIndex;
        HeapValue fv = getFields()[i];
        return fv instanceof ObjectArrayRecord ? (ObjectArrayRecord) fv : null;
    }
}
