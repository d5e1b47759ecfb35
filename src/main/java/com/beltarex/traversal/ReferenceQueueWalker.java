/*
 * Walks the hash map as HashMapWalker does, then the map's queue: the queue object, its lock
 * object if present, and the chain of nodes from the head along the queue link field. Each of
 * these is visited and goes through accumulate into the same implSize.
 */
package com.beltarex.traversal;

import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import java.util.function.Consumer;

final class ReferenceQueueWalker extends HashMapWalker {
    private ReferenceQueueLayout layout;

    ReferenceQueueWalker(ReferenceQueueLayout layout, InstanceRecord object, HeapValue[] fields) {
        super(layout, object, fields);
        this.layout = layout;
    }

    @Override
    public final void walk(PairPredicate filter, Consumer<HeapRecord> visit) {
        super.walk(filter, visit);
        // This part runs even when the map walk stopped at a rejected pair, because super.walk
        // returns nothing to tell.
        HeapValue fv = fields[layout.queueIndex];
        InstanceRecord queue = (fv instanceof InstanceRecord) ? (InstanceRecord) fv : null;
        if (queue == null) {
            return;
        }
        accumulate(queue);
        visit.accept(queue);

        InstanceRecord lock;
        InstanceRecord head;
        HeapValue[] queueFields = queue.readFields();
        if (layout.lockIndex >= 0 && queueFields[layout.lockIndex] instanceof InstanceRecord) {
            lock = (InstanceRecord) queueFields[layout.lockIndex];
            accumulate(lock);
            visit.accept(lock);
        }
        if (queueFields[layout.headIndex] instanceof InstanceRecord) {
            head = (InstanceRecord) queueFields[layout.headIndex];
        } else {
            return;
        }
        // Follow the queue until a node links to itself
        HeapRecord previous = null;
        InstanceRecord node = head;
        // previous starts null, so the head is always handled. After that, the loop ends when a
        // node has the same flagIndex as the one before it, when its link is not an instance, or
        // when the next node was already visited.
        while (previous == null || previous.flagIndex != node.flagIndex) {
            accumulate(node);
            visit.accept(node);
            fv = node.readFields()[layout.queueNextIndex];
            if (!(fv instanceof InstanceRecord)) {
                return;
            }
            previous = node;
            node = (InstanceRecord) fv;
            if (node.isVisited()) {
                return;
            }
        }
    }

}
