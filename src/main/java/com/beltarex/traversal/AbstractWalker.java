/*
 * Base for walkers of one collection instance: it keeps the instance, its field values and the
 * layout that built the walker, and totals the sizes of implementation records reached during a
 * walk. Each walk sets implSize first and then adds records through accumulate.
 */
package com.beltarex.traversal;

import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

abstract class AbstractWalker implements Walkable {
    protected final InstanceRecord object;
    protected final HeapValue[] fields;
    private WalkerLayout layout;
    /**
     * -1 means no walk has run yet; every shown walk assigns implSize before its first accumulate,
     * since adding to -1 would leave the total one short.
     */
    protected long implSize = -1;

    AbstractWalker(InstanceRecord object, HeapValue[] fields, WalkerLayout layout) {
        this.object = object;
        this.fields = fields;
        this.layout = layout;
    }

    @Override
    public final InstanceRecord getObject() {
        return object;
    }

    @Override
    public final long getImplSize() {
        if (implSize == -1) {
            throw new IllegalStateException(new StringBuilder().append("implSize available only after collection traversal. Problematic collection: ").append(object).toString());
        }
        return implSize;
    }

    /**
     * A record's size is added only when its tryVisit() returns true; one that fails adds nothing.
     */
    public final void accumulate(HeapRecord rec) {
        if (rec.tryVisit()) {
            implSize += rec.getSize();
        }
    }

    @Override
    public final HeapValue[] getFields() {
        return fields;
    }

    @Override
    public final WalkerLayout getLayout() {
        return layout;
    }
}
