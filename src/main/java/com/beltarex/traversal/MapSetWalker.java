/*
 * Extends the HashMapWalker walk with the object in the map's header field. After the inherited
 * walk returns, that object, when present, is added to implSize and reported to the consumer.
 */
package com.beltarex.traversal;

import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import java.util.function.Consumer;

final class MapSetWalker extends HashMapWalker {
    private MapSetLayout layout;

    MapSetWalker(MapSetLayout layout, InstanceRecord object, HeapValue[] fields) {
        super(layout, object, fields);
        this.layout = layout;
    }

    @Override
    public final void walk(PairPredicate predicate, Consumer consumer) {
        // The header is added even when the predicate ended the inherited walk early, because
        // super.walk returns no status.
        super.walk(predicate, consumer);

        HeapValue headerValue;
        if ((headerValue = this.fields[this.layout.headerIndex]) instanceof InstanceRecord) {
            InstanceRecord header = (InstanceRecord) headerValue;

            this.accumulate(header);
            consumer.accept(header);
        }
    }
}
