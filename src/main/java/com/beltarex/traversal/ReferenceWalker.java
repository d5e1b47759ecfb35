/*
 * Walks a wrapper by delegating to the walker that the registry builds for the object in the
 * layout's field. The delegate is built once in the constructor. Size and capacity come from the
 * delegate, or are 0 and -1 when the field holds no instance.
 */
package com.beltarex.traversal;

import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import java.util.function.Consumer;

final class ReferenceWalker extends AbstractWalker implements PairWalker {
    private final InstanceRecord target;
    private final PairWalker delegate;

    private ReferenceLayout layout;

    ReferenceWalker(ReferenceLayout layout, InstanceRecord object, HeapValue[] fields) {
        super(object, fields, layout);
        this.layout = layout;

        HeapValue value;
        value = fields[layout.fieldIndex];
        this.target = (value instanceof InstanceRecord) ? (InstanceRecord)value : null;
        PairWalker delegate;
        if (this.target == null) {
            delegate = null;
        }
        else {
            HeapValue[] targetFields = this.target.readFields();
            // The registry's result is cast to PairWalker, so building this walker fails with
            // ClassCastException if the inner collection yields another walker kind.
            delegate = (PairWalker) this.layout.registry.extract(this.target, targetFields);
        }
        this.delegate = delegate;
    }

    @Override
    public final int getSize() {
        return this.delegate == null ? 0 : this.delegate.getSize();
    }

    @Override
    public final int getCapacity() {
        return this.delegate == null ? -1 : this.delegate.getCapacity();
    }

    @Override
    public final void walk(PairPredicate predicate, Consumer consumer) {
        this.implSize = this.object.getSize();

        if (this.delegate == null) {
            return;
        }

        // The inner object is reported and walked only if tryVisit succeeds. Its walker's impl
        // size is then added to the wrapper's own size.
        if (this.target.tryVisit()) {
            consumer.accept(this.target);
            this.delegate.walk(predicate, consumer);
            this.implSize += this.delegate.getImplSize();
        }
    }

    @Override
    public final InstanceRecord getDelegate() {
        // Returns the referenced inner object, or null when the field held no instance.
        return this.target;
    }
}
