package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

final class HashTrieMapLayout extends SizedLayout {
    final ClassInfo entryClass, bucketClass;
    final WalkerLayout layout;
    final int elemsIndex, keyIndex, valueIndex, kvIndex, kvsIndex;

    HashTrieMapLayout(ClassInfo mapClass, ClassInfo entryClass, ClassInfo setClass, WalkerLayout layout) {
        super(mapClass, "size0");
        this.markFieldsUsed(entryClass, setClass);

        this.entryClass = entryClass;
        this.bucketClass = setClass;
        this.layout = layout;

        this.elemsIndex = mapClass.fieldIndex("elems");

        this.keyIndex = entryClass.fieldIndex("key");
        this.valueIndex = entryClass.fieldIndex("value");
        this.kvIndex = entryClass.fieldIndex("kv");

        this.kvsIndex = setClass == null ? -1 : setClass.fieldIndex("kvs");
    }

    @Override
    public final AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new HashTrieMapWalker(this, object, fields);
    }
}
