/*
 * Walks a binary tree map in pre-order, starting from the root read out of the map object. Each
 * node is visited and added to implSize, its pair goes to the PairPredicate, then its left subtree
 * is walked recursively and its right subtree in the same loop. A rejected pair returns false
 * through every level and ends the walk.
 */
package com.beltarex.traversal;

import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.ReferenceValue;
import java.util.function.Consumer;

final class TreeMapWalker extends AbstractWalker implements SizeFieldReader, PairWalker {
    private TreeMapLayout layout;

    TreeMapWalker(TreeMapLayout layout, InstanceRecord object, HeapValue[] fields) {
        super(object, fields, layout);
        this.layout = layout;
    }

    @Override
    public final int getCapacity() {
        return -1;
    }

    @Override
    public final void walk(PairPredicate filter, Consumer<HeapRecord> visit) {
        implSize = object.getSize();
        // The root is taken from a fresh readFields() of the map object, not from the stored
        // fields array.
        HeapValue[] fields = object.readFields();
        HeapValue fn = fields[layout.rootIndex];
        InstanceRecord root = (fn instanceof InstanceRecord) ? (InstanceRecord) fn : null;
        walkTree(root, filter, visit);
    }

    /**
     * Walks the node, its left subtree recursively, then continues with the
     * right subtree.
     * 
     * @return if filter accepted all the pairs
     */
    private boolean walkTree(InstanceRecord node, PairPredicate filter, Consumer<HeapRecord> visit) {
        while (node != null) {
            accumulate(node);
            visit.accept(node);

            HeapValue[] nodeFields = node.readFields();

            ReferenceValue key = (nodeFields[layout.keyIndex] instanceof ReferenceValue) ? (ReferenceValue) nodeFields[layout.keyIndex] : null;
            ReferenceValue value = (nodeFields[layout.valueIndex] instanceof ReferenceValue) ? (ReferenceValue) nodeFields[layout.valueIndex] : null;

            // Ignoring null:null entries
            if (key != null || value != null) {
                if (!filter.accept(key, value)) {
                    return false;
                }
            }
            HeapValue fn = nodeFields[layout.leftIndex];
            InstanceRecord leftChild = (fn instanceof InstanceRecord) ? (InstanceRecord) fn : null;
            // Recursion deepens only on left links, while right links reuse this frame; a root R
            // with left child L and right child S is taken in the order R, L, S.
            if (!walkTree(leftChild, filter, visit)) {
                return false;
            }
            fn = nodeFields[layout.rightIndex];
            node = (fn instanceof InstanceRecord) ? (InstanceRecord) fn : null;
        }
        return true;
    }
}
