/*
 * Describes a chained hash table whose slots hold entry objects of one class: besides the size and
 * table field indices, it resolves the entry's next, key and value field indices and builds a
 * HashMapWalker for each instance.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

class HashMapLayout extends HashTableLayout {
    final int nextIndex;
    final int keyIndex;
    final int valueIndex;

    // Class expected for every entry of the table
    final ClassInfo entryClass;

    HashMapLayout(ClassInfo classDef, String sizeFieldName, String tableFieldName, int initialCapacity,
                  ClassInfo entryClass, String nextField, String keyField, String valueField) {
        super(classDef, sizeFieldName, tableFieldName, initialCapacity);
        // Both the entry class and its superclass are flagged as used; a null superclass is
        // skipped by markFieldsUsed.
        markFieldsUsed(entryClass, entryClass.superClass);
        // nextField may be absent
        nextIndex = (nextField != null) ? entryClass.fieldIndex(nextField) : -1;
        keyIndex = entryClass.fieldIndex(keyField);
        valueIndex = entryClass.fieldIndex(valueField);
        this.entryClass = entryClass;
    }

    @Override
    public AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new HashMapWalker(this, object, fields);
    }
}
