/*
 * Holds the reports from one analysis run, split into primary, secondary and tertiary lists, plus
 * a total count. The constructor swaps any null list for an empty one, so all three list fields
 * are never null.
 */
package com.beltarex.analysis;

import java.util.Collections;
import java.util.List;

public final class AnalysisResult {
   public final List<Report> primaryEntries;
   public final List<Report> secondaryEntries;
   public final List<Report> tertiaryEntries;
   public final int totalCount;

   public AnalysisResult(
     final List<Report> primary,
     final List<Report> secondary,
     final List<Report> tertiary,
     final int totalCount) {
      this.primaryEntries = emptyIfNull(primary);
      this.secondaryEntries = emptyIfNull(secondary);
      this.tertiaryEntries = emptyIfNull(tertiary);
      this.totalCount = totalCount;
   }

   private static List<Report> emptyIfNull(final List<Report> list) {
      return (list != null) ? list : Collections.emptyList();
   }
}
