/*
 * Picks out heap objects whose measure reaches a threshold and returns them sorted by that
 * measure, largest first.
 */
package com.beltarex.analysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.ToLongFunction;

// Selects objects whose measure reaches a threshold, sorted by that measure in descending order
public final class ThresholdSorter {

    private final HeapObject[] items;

    ThresholdSorter(HeapObject[] objs) {
        items = objs;
    }

    public final List topBy(long thresh, ToLongFunction<HeapObject> measure) {
        ArrayList<HeapObject> list = new ArrayList<>(items.length / 100);

        for (HeapObject obj: items) {
            long sz = measure.applyAsLong(obj);
            // An object with reportLevel above 1 is kept even when its measure is below the
            // threshold.
            if (sz >= thresh || obj.reportLevel > 1) {
                list.add(obj);
            }
        }
        // The measure is computed again for each comparison rather than cached, so it should
        // return the same value for an object on every call.
        Collections.sort(list, (o1, o2) -> Long.signum(measure.applyAsLong(o2) - measure.applyAsLong(o1)));
        return list;
    }

}
