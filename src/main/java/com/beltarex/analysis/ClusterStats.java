/*
 * Summarises overhead for one container category. The constructor scans all heap objects, keeps
 * the ArrayHeapObject entries of that category, and expands each into one KindStat per ShapeKind,
 * sorted with the largest overhead first. The totals are fixed at construction, and
 * filterByMinOverhead then selects from the sorted list.
 */
package com.beltarex.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public final class ClusterStats {
    public final int objectCount;
    public final int elementCount;
    public final long totalOverhead;
    public final KindStat[] kindStats;

    // Gather overhead stats by container kind
    ClusterStats(HeapObject[] objects, ContainerKind container) {
        int countSum = 0;
        int elemSum = 0;
        long ovhdSum = 0L;
        // The initial capacity is only a size guess; the list grows as needed.
        ArrayList<KindStat> stats = new ArrayList<>(objects.length / 100);

        for (HeapObject obj : objects) {
            if (obj instanceof ArrayHeapObject && ((ArrayHeapObject) obj).containerKind == container) {
                ArrayHeapObject arr = (ArrayHeapObject) obj;
                countSum += arr.count;
                elemSum += arr.elementCount;

                // Every shape kind gets an entry even when its count and size are zero, so each
                // matching class adds nine stats.
                for (int i = 0; i < ShapeKind.values().length; i++) {
                    long ovhd = arr.kindSizes[i];
                    ovhdSum += ovhd;
                    stats.add(new KindStat(ovhd, ShapeKind.values()[i], arr.kindCounts[i], obj.classInfo));
                }
            }
        }

        // Sort entries by descending overhead
        Collections.sort(stats, (a, b) -> Long.signum(b.overhead - a.overhead));

        this.objectCount = countSum;
        this.elementCount = elemSum;
        this.totalOverhead = ovhdSum;
        this.kindStats = stats.toArray(new KindStat[stats.size()]);
    }

    // Filter entries below threshold
    public final KindStat[] filterByMinOverhead(long min) {
        // The threshold is inclusive, so min 100 keeps an overhead of exactly 100. The sorted
        // order of kindStats is kept.
        return Arrays.stream(this.kindStats)
                .filter(stat -> stat.overhead >= min)
                .toArray(KindStat[]::new);
    }
}
