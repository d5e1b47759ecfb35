/*
 * Layout for a binary tree map with fixed field names: it resolves size and root on the map class
 * and key, value, left and right on the node class, marks the node class as used, and builds a
 * TreeMapWalker for each instance.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

final class TreeMapLayout extends SizedLayout {
    final int rootIndex;
    final int keyIndex;
    final int valueIndex;
    final int leftIndex;
    final int rightIndex;

    TreeMapLayout(ClassInfo treeMap, ClassInfo treeMapNode) {
        super(treeMap, "size");
        markFieldsUsed(treeMapNode);
        this.rootIndex = treeMap.fieldIndex("root");
        this.keyIndex = treeMapNode.fieldIndex("key");
        this.valueIndex = treeMapNode.fieldIndex("value");
        this.leftIndex = treeMapNode.fieldIndex("left");
        this.rightIndex = treeMapNode.fieldIndex("right");
    }

    @Override
    public final AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new TreeMapWalker(this, object, fields);
    }
}
