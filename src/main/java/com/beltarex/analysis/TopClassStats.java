/*
 * Collects the classes with at least one humongous object, totals their humongous count, size and
 * overhead, and keeps those classes as entries.
 */
package com.beltarex.analysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TopClassStats {
   public final int topCount;
   public final long topBytes;
   public final long topOverhead;
   public final List topEntries;

   TopClassStats(final HeapAnalysis analysis) {
      final List<HeapObject> result = new ArrayList<>(8);
      int count = 0;
      long bytes = 0L;
      long overhead = 0L;
      final HeapObject[] allStats = analysis.classStats;
      final int length = allStats.length;

      for(int i = 0; i < length; ++i) {
         final HeapObject stats;
         if ((stats = allStats[i]).humongousCount > 0) {
            count += stats.humongousCount;
            bytes += stats.humongousSize;
            overhead += stats.humongousOverhead;
            result.add(stats);
         }
      }

      // Entries are ordered by humongous size, largest first.
      Collections.sort(result, (first, second) -> Long.signum(second.humongousSize - first.humongousSize));
      this.topCount = count;
      this.topBytes = bytes;
      this.topOverhead = overhead;
      this.topEntries = result;
   }
}
