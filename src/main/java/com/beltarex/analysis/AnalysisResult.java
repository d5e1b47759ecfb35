package com.beltarex.analysis;

import java.util.Collections;
import java.util.List;

public final class AnalysisResult {
   public final List primaryEntries;
   public final List secondaryEntries;
   public final List tertiaryEntries;
   public final int totalCount;

   public AnalysisResult(
     final List primary,
     final List secondary,
     final List tertiary,
     final int totalCount) {
      this.primaryEntries = emptyIfNull(primary);
      this.secondaryEntries = emptyIfNull(secondary);
      this.tertiaryEntries = emptyIfNull(tertiary);
      this.totalCount = totalCount;
   }

   private static List emptyIfNull(final List list) {
      return (list != null) ? list : Collections.emptyList();
   }
}
