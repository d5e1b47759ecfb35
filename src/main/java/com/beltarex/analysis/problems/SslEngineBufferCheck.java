/*
 * Estimates memory lost to partly filled byte arrays held in the buf field of
 * sun.security.ssl.EngineInputRecord, for heaps whose Java version HeapAnalysis.isLegacyJava
 * accepts. The class and field names go to ArrayReportBase, whose findWastedRange supplies the
 * report. That report's weight is taken as the possible saving, and results below twice
 * minOverhead are dropped.
 */
package com.beltarex.analysis.problems;

import com.beltarex.report.ReportHtmlFormatter;
import com.beltarex.analysis.AnalysisResult;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.license.ProblemSink;

public final class SslEngineBufferCheck extends ArrayReportBase {
  public SslEngineBufferCheck(HeapAnalysis heap, AnalysisResult analysis, ReportHtmlFormatter formatter, long minSize
    , ProblemSink sink) {
    super(heap, analysis, formatter, minSize, sink,
      "Preventable problem found: underutilized SSL Engine buffers",
      "Preventable problem found: underutilized buffers somewhere",
      "sun.security.ssl.EngineInputRecord",
      "buf");
  }

  @Override
  protected final void analyze() {
    String javaVersion = heap.javaVersion();
    // Checked first, so the later steps run only for legacy runtimes; the same version string is
    // also quoted in the full message.
    if (!HeapAnalysis.isLegacyJava(javaVersion))
      return;
    WasteRange range = findWastedRange();
    if (range == null) {
      return;
    }
    long totalSaving = range.report.weight;
    // Requires a saving of at least twice minOverhead; for example, at least 2,000,000 when
    // minOverhead is 1,000,000.
    if (totalSaving < minOverhead*2) {
      return;
    }
    // Added before the paidMode split, so both message styles share it.
    addOverheadLine(totalSaving);
    if (!paidMode) {
      output.appendLine("We found a problem that usually requires moderate effort to fix.");
      output.appendLine("If you address it, your application will save " + formatBytes(totalSaving) + ".");
      output.appendLine(paidModeAdvice);
      return;
    }
    output.appendLine("TL;DR: we estimate that if you switch to JDK 9 or newer," + LINE_BREAK +
        "your application will save " + formatBytes(totalSaving) + "." +
        LINE_BREAK +
        LINE_BREAK + "The app that generated this heap dump runs on JDK version " + javaVersion + "." +
        LINE_BREAK + "We found a problem with buffers managed by JDK SSL Engine code." +
        LINE_BREAK + "This problem has been fixed in JDK 9 and newer." +
        LINE_BREAK +
        LINE_BREAK + "In more details:" +
        LINE_BREAK +
        LINE_BREAK + "The " + formatter.bigCode("byte[]")+" buffers managed by " + formatter.classRef("sun.security.ssl.EngineInputRecord") + formatter.fieldRef(".buf") +
        LINE_BREAK + "contain handshake messages. The size of these buffers is hardcoded to 16921" +
        LINE_BREAK + "and cannot be changed. Thus when handshake messages are short, and the number of" +
        LINE_BREAK + "open SSL connections is high, a lot of memory can be wasted by the unused portions" +
        LINE_BREAK + "of these buffers (trailing zeroes).");
  }
}
