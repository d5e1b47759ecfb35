/*
 * HashMapLayout configured with the field names size, table, next, key and value and the literal
 * 16. It also resolves a header or head field on the map class, whose object MapSetWalker adds
 * after the inherited walk.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

final class MapSetLayout extends HashMapLayout {
    final int headerIndex;

    MapSetLayout(ClassInfo mapClass, ClassInfo entryClass) {
        super(mapClass, "size", "table", 16, entryClass, "next", "key", "value");
        this.headerIndex = mapClass.fieldIndex("header|head");
    }

    @Override
    public final AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new MapSetWalker(this, object, fields);
    }
}
