package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

final class HashTrieSetLayout extends SizedLayout {
    final ClassInfo entryClass, setClass;
    final WalkerLayout layout;
    final int elemsIndex, keyIndex, setIndex;

    HashTrieSetLayout(ClassInfo mapClass, ClassInfo entryClass, ClassInfo setClass, WalkerLayout layout) {
        super(mapClass, "size0");
        this.markFieldsUsed(entryClass, setClass);

        this.entryClass = entryClass;
        this.setClass = setClass;
        this.layout = layout;

        this.elemsIndex = mapClass.fieldIndex("elems");

        this.keyIndex = entryClass.fieldIndex("key");

        this.setIndex = setClass == null ? -1 : setClass.fieldIndex("ks");
    }

    @Override
    public final AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new HashTrieSetWalker(this, object, fields);
    }
}
