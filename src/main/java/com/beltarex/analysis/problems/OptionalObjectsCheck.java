/*
 * Flags heavy use of java.util.Optional by comparing its class-wide shallow size and instance
 * count with 5% of the whole heap's bytes and instances. It needs no AnalysisResult and reads the
 * class statistics straight from the snapshot. It then writes either a short message when paidMode
 * is off or a listing followed by an explanation.
 */
package com.beltarex.analysis.problems;

import com.beltarex.report.ReportHtmlFormatter;
import com.beltarex.heap.ClassInfo;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.HeapObject;
import com.beltarex.license.ProblemSink;

public final class OptionalObjectsCheck extends ReportBase {

  public OptionalObjectsCheck(HeapAnalysis heap, ReportHtmlFormatter formatter, long minSize, ProblemSink sink) {
    super(heap, null, formatter, minSize, "objects", sink,
      "Potential problem found: numerous java.util.Optional objects that waste memory and may make GC performance worse", 
      "Found a problem that may affect your memory footprint and GC performance");
  }

  @Override
  protected final void analyze() {
    ClassInfo optionalClass = heap.snapshot.findClass("java.util.Optional");
    // A heap with no Optional class loaded has nothing to report.
    if (optionalClass == null) {
      return;
    }
    HeapObject stats = optionalClass.getStats();
    long totalSize = stats.shallowSize;
    long count = stats.count;
    // Skipped only when both size and count are under 5%; either one reaching its threshold is
    // enough. The thresholds use integer division, so a heap of 1,000,000 bytes gives a
    // 50,000-byte threshold.
    if (totalSize < heap.totalBytes() * 5L / 100L && count < heap.instanceCount * 5L / 100L) {
      return;
    }
    addOverheadLine(totalSize);
    if (!paidMode) {
      output.appendLine("We found a problem that causes memory waste and may affect your GC performance.");
      output.appendLine("It is caused by the high number of objects of certain types.");
      output.appendLine("If you fix it, it may help to reduce your GC pauses.");
      output.appendLine(paidModeAdvice);
      return;
    }
    String typeName = "java.util.Optional";
    StringBuilder list = new StringBuilder(200);
    long maxCount = heap.instanceCount * 5L / 100L;
    // The listing line appears when the shallow size exceeds minSize or the count exceeds the 5%
    // instance limit; otherwise the list stays empty, though the message is still written.
    if (stats.shallowSize > minSize || count > maxCount) {
      list.append("  ").append(formatter.classRef(typeName)).append(": ").append(count).append(" objects taking " + formatter.formatBytes(totalSize))
        .append(LINE_BREAK);
    }
    // typeName is reused as the formatted plural phrase for the closing sentence.
    typeName = formatter.classRef(typeName) + " objects";
    output.appendLine("We found that your heap dump contains a high number of mostly useless objects:" +
        LINE_BREAK + list +
        LINE_BREAK +
        LINE_BREAK + "When such objects are generated in a large number and/or stay in memory for long time," +
        LINE_BREAK + "the benefits that they may have in your code (mostly avoiding null checks) are" +
        LINE_BREAK + "outweighed many times by the fact that they take extra memory and put extra load" +
        LINE_BREAK + "on the GC. That is, heavy usage of such objects not only wastes memory, but may result" +
        LINE_BREAK + "in long GC pauses, that would make the performance of your application worse." +
        LINE_BREAK +
        LINE_BREAK + "Consider changing the code of your app to avoid using so many " + typeName + ".");
  }
}
