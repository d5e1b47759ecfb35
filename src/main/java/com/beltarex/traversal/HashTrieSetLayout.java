/*
 * Layout for Scala's immutable HashSet trie. It resolves the trie's elems array field, the leaf
 * class's key field and, when a collision class exists, that class's ks field. Size is read from
 * size0 through SizedLayout. Collision nodes are walked with the listSetLayout supplied here.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

final class HashTrieSetLayout extends SizedLayout {
    final ClassInfo entryClass, collisionClass;
    final WalkerLayout listSetLayout;
    final int elemsIndex, keyIndex, ksIndex;

    HashTrieSetLayout(ClassInfo trieClass, ClassInfo entryClass, ClassInfo collisionClass, WalkerLayout listSetLayout) {
        super(trieClass, "size0");
        this.markFieldsUsed(entryClass, collisionClass);

        this.entryClass = entryClass;
        this.collisionClass = collisionClass;
        this.listSetLayout = listSetLayout;

        this.elemsIndex = trieClass.fieldIndex("elems");

        this.keyIndex = entryClass.fieldIndex("key");

        // ksIndex is -1 without a collision class, so it is meaningful only when collisionClass is
        // non-null.
        this.ksIndex = collisionClass == null ? -1 : collisionClass.fieldIndex("ks");
    }

    @Override
    public final AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new HashTrieSetWalker(this, object, fields);
    }
}
