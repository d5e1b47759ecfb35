/*
 * Walks a chain of key/value nodes that begins with the walked object itself and follows the outer
 * field. The chain ends at null, a non-instance value or a node of the empty class. getSize counts
 * nodes along that path and caches the count, and capacity is always 0. walk reports each node and
 * offers its key and value to the predicate.
 */
package com.beltarex.traversal;

import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.ReferenceValue;
import java.util.function.Consumer;

final class OuterChainWalker extends AbstractWalker implements PairWalker {
    /**
     * -1 marks the count as not yet computed.
     */
    private int chainLength;

    private OuterChainLayout layout;

    OuterChainWalker(OuterChainLayout layout, InstanceRecord object, HeapValue[] fields) {
        super(object, fields, layout);
        this.chainLength = -1;

        this.layout = layout;
    }

    @Override
    public final int getSize() {
        if (this.chainLength >= 0) {
            return this.chainLength;
        }

        this.chainLength = 0;

        InstanceRecord node;
        node = this.object;
        HeapValue[] nodeFields;
        HeapValue fieldValue;
        // Example: the object, then node A, then an empty-class node gives a size of 2. This count
        // ignores visited marks, so it can exceed the number of nodes walk reports.
        while ((node != null) && !this.layout.emptyClass.equals(node.getClassInfo())) {
            this.chainLength++;
            nodeFields = node.readFields();
            fieldValue = nodeFields[this.layout.outerIndex];
            if (fieldValue instanceof InstanceRecord) {
                node = (InstanceRecord) fieldValue;
            } else {
                node = null;
            }
        }

        return this.chainLength;
    }

    @Override
    public final int getCapacity() {
        return 0;
    }

    @Override
    public final void walk(PairPredicate predicate, Consumer consumer) {
        // implSize starts at 0 rather than at the object's size, because the object is the first
        // node and is added below only if tryVisit succeeds.
        this.implSize = 0L;

        boolean first = true;
        InstanceRecord node;
        node = this.object;
        HeapValue[] nodeFields;
        HeapValue fieldValue;
        while ((node != null) && !this.layout.emptyClass.equals(node.getClassInfo())) {
            if (node.isVisited()) {
                break;
            }
            if (first) {
                // the walked object itself counts only when marked
                if (this.object.tryVisit()) {
                    this.implSize += this.object.getSize();
                }
                first = false;
            }
            else {
                this.accumulate(node);
            }
            consumer.accept(node);
            nodeFields = node.readFields();
            fieldValue = nodeFields[this.layout.keyIndex]; ReferenceValue key = (fieldValue instanceof ReferenceValue) ? (ReferenceValue) fieldValue : null;
            fieldValue = nodeFields[this.layout.valueIndex]; ReferenceValue value = (fieldValue instanceof ReferenceValue) ? (ReferenceValue) fieldValue : null;
            // A node whose key and value are both non-references is passed over without the
            // predicate; a rejection ends the walk after that node has been counted and reported.
            if ((key != null || value != null) && !predicate.accept(key, value)) {
                break;
            }
            fieldValue = nodeFields[this.layout.outerIndex];
            if (fieldValue instanceof InstanceRecord) {
                node = (InstanceRecord) fieldValue;
            } else {
                node = null;
            }
        }
    }
}
