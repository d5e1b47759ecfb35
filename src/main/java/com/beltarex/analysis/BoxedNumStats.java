/*
 * Walks every class entry of the analysis and keeps those whose class is a boxed number. It totals
 * their object counts and the bytes they use beyond the raw values, and lists them with the most
 * wasteful first.
 */
package com.beltarex.analysis;

import com.beltarex.heap.FieldType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BoxedNumStats {
    public final int totalCount;
    public final long totalWaste;
    public final List<HeapObject> entries;

    // Aggregate boxed number stats from heap
    BoxedNumStats(HeapAnalysis context) {
        ArrayList<HeapObject> list = new ArrayList<>(8);
        int count = 0;
        long waste = 0L;
        HeapObject[] classStats = context.classStats;
        int length = classStats.length;

        for (int i = 0; i < length; ++i) {
            HeapObject entry = classStats[i];
            if (entry.classInfo.fieldType == FieldType.BOXED_NUM) {
                // Waste per object is the instance size plus one reference minus the primitive
                // payload. For example, 1000 objects with instance size 16, pointer size 4 and
                // value size 4 give 1000*16 = 16000. The value is also stored in the shared entry.
                entry.wastedBytes = (long) entry.count * (entry.classInfo.instanceSize + context.pointerSize - entry.classInfo.getBoxedValueSize());
                count += entry.count;
                waste += entry.wastedBytes;
                list.add(entry);
            }
        }

// Sort boxed entries by descending waste
        Collections.sort(list, (e1, e2) -> Long.signum(e2.wastedBytes - e1.wastedBytes));
        this.totalCount = count;
        this.totalWaste = waste;
        this.entries = list;
    }
}
