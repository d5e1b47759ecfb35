/*
 * One indented line of the retainer tree; a line tagged with a problem starts expanded, and the
 * tree builder may expand the others.
 */
package com.beltarex.report;

import com.beltarex.collect.ProblemType;

public final class ReportLine {
   public final String text;
   public final int depth;
   private ProblemType problemTag;
   boolean expanded;

   ReportLine(String text, int depth, ProblemType problemTag) {
      this.text = text;
      this.depth = depth;
      this.problemTag = problemTag;
      if(problemTag != null) {
         this.expanded = true;
      }

   }
}
