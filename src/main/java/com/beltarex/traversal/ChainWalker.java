/*
 * Walks a singly linked chain that starts at the collection's head field. It reports each node to
 * the consumer, adds it to implSize and offers the node's item to the predicate. Size comes from
 * the collection's int count field, and capacity is always -1. The walk ends at a sentinel-class
 * node, an already visited node, a rejected item, a next field that holds no instance, or a node
 * that links to itself.
 */
package com.beltarex.traversal;

import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.IntValue;
import com.beltarex.heap.ReferenceValue;
import java.util.function.Consumer;

public class ChainWalker extends AbstractWalker implements FilteringWalker {
    private ChainLayout layout;

    ChainWalker(ChainLayout layout, InstanceRecord object, HeapValue[] fields) {
        super(object, fields, layout);
        this.layout = layout;
    }

    /**
     * Lets ListWalker supply a ListLayout, which is a ChainLayout, both as the chain layout and as
     * the base walker layout.
     */
    ChainWalker(ListLayout layout, InstanceRecord object, HeapValue[] fields, ListLayout walkerLayout) {
        super(object, fields, walkerLayout);
        this.layout = layout;
    }

    @Override
    public int getSize()
    {
        IntValue count;
        // Assumes the count slot holds an IntValue; any other value throws ClassCastException.
        count = (IntValue)this.fields[this.layout.countIndex];
        return count.value;
    }

    @Override
    public final int getCapacity()
    {
        return -1;
    }

    @Override
    public final void walk(ObjectPredicate predicate, Consumer consumer) {
        // implSize starts at the collection object's own size; accumulate adds each node walked
        // after it.
        this.implSize = this.object.getSize();

        HeapValue value;
        if (!((value = this.fields[this.layout.headIndex]) instanceof InstanceRecord)) {
            return;
        }
        InstanceRecord entry = (InstanceRecord) value;
        do {
            if ((this.layout.sentinelClass != null) && this.layout.sentinelClass.equals(entry.getClassInfo())) {
                break;
            }
            if (entry.isVisited()) {
                break;
            }
            this.accumulate(entry);
            consumer.accept(entry);

            HeapValue[] entryFields = entry.readFields();

            HeapValue itemValue;
            // An item slot that is not a reference, such as a null slot, is offered to the
            // predicate as null rather than skipped.
            itemValue = entryFields[this.layout.itemIndex]; ReferenceValue element = (itemValue instanceof ReferenceValue) ? (ReferenceValue) itemValue : null;
            if (!predicate.accept(element)) {
                break;
            }
            if (!((value = entryFields[this.layout.nextIndex]) instanceof InstanceRecord)) {
                break;
            }
            InstanceRecord next = (InstanceRecord) value;

            // a node linking to itself ends the chain
            if (next.flagIndex == entry.flagIndex) {
                break;
            }
            entry = next;
        }
        while (true);
    }
}
