/*
 * Walks a linked list of nodes of the layout's class, using the collection object itself as the
 * head node. getSize counts the nodes once and caches the count; walk visits the nodes, adds their
 * sizes to implSize and offers each element reference to an ObjectPredicate, stopping at the first
 * rejection. Both follow the next field and stop at a node of another class or at a next value
 * that is not an instance.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.ReferenceValue;
import java.util.function.Consumer;

/** Traverses linked list using plain object structure */
final class PairFieldWalker extends AbstractWalker implements FilteringWalker {
    private PairLayout layout;

    PairFieldWalker(PairLayout layout, InstanceRecord object, HeapValue[] fields) {
        super(object, fields, layout);
        this.layout = layout;
    }

    /**
     * -1 means not counted yet; a head followed by two more nodes of the layout's class gives 3,
     * and later calls return it without walking again.
     */
    private int cachedCount = -1;

    @Override
    public final int getSize() {
        if (cachedCount >= 0) {
            return cachedCount;
        }
        this.cachedCount = 0;
        ClassInfo cls = object.getClassInfo();

        InstanceRecord node = object;
        // The head's class is checked too, so an object of any other class counts 0.
        while (node != null && cls == layout.classDef) {
            cachedCount++;

            HeapValue[] fields = node.readFields();
            HeapValue fn = fields[layout.nextIndex];
            if (fn instanceof InstanceRecord) {
                node = (InstanceRecord) fn;
                cls = node.getClassInfo();
            }
            else {
                node = null;
            }
        }
        return cachedCount;
    }

    @Override
    public final int getCapacity() {
        return -1;
    }

    @Override
    public final void walk(ObjectPredicate filter, Consumer<HeapRecord> visit) {
        // Starts at 0 and not at the object's size, because the head is one of the nodes and is
        // added inside the loop.
        implSize = 0;
        ClassInfo cls = object.getClassInfo();

        boolean heading = true;
        InstanceRecord node = object;
        // A node already visited ends the walk, and this holds for the head as well.
        while (node != null && cls == layout.classDef && !node.isVisited()) {
            if (heading) {
                if (object.tryVisit()) {
                    // add just the size of the head node
                    implSize += object.getSize();
                }
                heading = false;
            }
            else {
                accumulate(node);
            }
            visit.accept(node);

            HeapValue[] fields = node.readFields();
            HeapValue fn = fields[layout.elementIndex];
            ReferenceValue element = (fn instanceof ReferenceValue) ? (ReferenceValue) fn : null;
            // A null element is not offered to the filter.
            if (element != null && !filter.accept(element)) {
                return;
            }

            fn = fields[layout.nextIndex];
            if (fn instanceof InstanceRecord) {
                node = (InstanceRecord) fn;
                cls = node.getClassInfo();
            }
            else {
                node = null;
            }
        }
    }
}
