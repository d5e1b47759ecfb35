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
        this.rootIndex = treeMap.getFieldIndex("root");
        this.keyIndex = treeMapNode.getFieldIndex("key");
        this.valueIndex = treeMapNode.getFieldIndex("value");
        this.leftIndex = treeMapNode.getFieldIndex("left");
        this.rightIndex = treeMapNode.getFieldIndex("right");
    }

    @Override
    public final AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new TreeMapWalker(this, object, fields);
    }
}
