/*
 * Layout for Scala's immutable HashMap trie. It resolves the trie's elems array field, the key,
 * value and kv fields of the leaf entry class, and the kvs field of the collision class when one
 * exists. The trie's size is read from size0 through SizedLayout. Collision buckets are walked
 * with the separate listMapLayout supplied here.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

final class HashTrieMapLayout extends SizedLayout {
    final ClassInfo entryClass, collisionClass;
    final WalkerLayout listMapLayout;
    final int elemsIndex, keyIndex, valueIndex, kvIndex, kvsIndex;

    HashTrieMapLayout(ClassInfo mapClass, ClassInfo entryClass, ClassInfo collisionClass, WalkerLayout listMapLayout) {
        super(mapClass, "size0");
        this.markFieldsUsed(entryClass, collisionClass);

        this.entryClass = entryClass;
        this.collisionClass = collisionClass;
        this.listMapLayout = listMapLayout;

        this.elemsIndex = mapClass.fieldIndex("elems");

        this.keyIndex = entryClass.fieldIndex("key");
        this.valueIndex = entryClass.fieldIndex("value");
        this.kvIndex = entryClass.fieldIndex("kv");

        // kvsIndex is -1 when no collision class was found, so it is valid only when
        // collisionClass is non-null.
        this.kvsIndex = collisionClass == null ? -1 : collisionClass.fieldIndex("kvs");
    }

    @Override
    public final AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new HashTrieMapWalker(this, object, fields);
    }
}
