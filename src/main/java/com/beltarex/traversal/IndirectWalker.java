/*
 * Finds the inner collection that a wrapper object links to and the walker the registry gives for
 * it, then delegates size, capacity and walking to that inner walker. Its walk filters keys only
 * and adds the inner walker's implSize to the wrapper's own size.
 */
package com.beltarex.traversal;

import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.ReferenceValue;
import java.util.function.Consumer;

/**
 * Traverses composite collections consisting of two parts:
 * (1) top-level collection,
 * (2) inner collection, where all the contents reside.
 * The class of top-level collection has a field pointing to the inner
 * collection.
 */
final class IndirectWalker extends AbstractWalker implements FilteringWalker {
    private IndirectWalkerFactory factory;
    private final InstanceRecord linkedObject;
    private final PairWalker innerWalker;

    IndirectWalker(IndirectWalkerFactory factory, InstanceRecord object, HeapValue[] fields) {
        super(object, fields, factory);
        this.factory = factory;
        HeapValue fieldValue = fields[factory.fieldIndex];
        linkedObject = (fieldValue instanceof InstanceRecord) ? (InstanceRecord) fieldValue : null;
        // The registry's walker for the inner object must be pair-based or this cast fails;
        // without a link, both fields stay null.
        innerWalker = (linkedObject == null) ? null : (PairWalker) factory.registry.extract(linkedObject, linkedObject.readFields());
    }

    @Override
    public final int getSize() {
        // Without an inner collection, size and capacity read as 0.
        return (innerWalker == null) ? 0 : innerWalker.getSize();
    }

    @Override
    public final int getCapacity() {
        return (innerWalker == null) ? 0 : innerWalker.getCapacity();
    }

    @Override
    public final void walk(ObjectPredicate visitedPred, Consumer<HeapRecord> visit) {
        implSize = object.getSize();
        if (innerWalker == null) {
            return;
        }
        // The inner object is walked only if its tryVisit succeeds; otherwise implSize stays at
        // the wrapper's size. The inner object's own size is not added here: each shown pair
        // walker starts its implSize from its own object, so it comes in through getImplSize.
        if (linkedObject.tryVisit()) {
            visit.accept(linkedObject);
            innerWalker.walk((k, v) -> acceptKey(visitedPred, (ReferenceValue) k, (ReferenceValue) v), (record) -> visit.accept(record));
            implSize += innerWalker.getImplSize();
        }
    }

    @Override
    public final InstanceRecord getDelegate() {
        return linkedObject;
    }

    // Only keys of the inner collection are filtered
    private static boolean acceptKey(ObjectPredicate filter, ReferenceValue key, ReferenceValue value) {
        return filter.accept(key);
    }
}
