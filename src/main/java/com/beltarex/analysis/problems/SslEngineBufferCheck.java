package com.beltarex.analysis.problems;

import com.beltarex.report.ReportHtmlFormatter;
import com.beltarex.analysis.AnalysisResult;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.license.ProblemSink;

public final class SslEngineBufferCheck extends ArrayReportBase {
  public SslEngineBufferCheck(HeapAnalysis params, AnalysisResult analysis, ReportHtmlFormatter output, long threshold
    , ProblemSink sink) {
    super(params, analysis, output, threshold, sink,
      "Preventable problem found: underutilized SSL Engine buffers",
      "Preventable problem found: underutilized buffers somewhere",
      "sun.security.ssl.EngineInputRecord",
      "buf");
  }

  @Override
  protected final void analyze() {
    String javaVersion = heap.javaVersion();
    if (!HeapAnalysis.isLegacyJava(javaVersion))
      return;
    WasteRange range = findWastedRange();
    if (range == null) {
      return;
    }
    long totalSaving = range.profile.total;
    if (totalSaving < minOverhead*2) {
      return;
    }
    addOverheadLine(totalSaving);
    if (!paidMode) {
      writer.appendLine("We found a problem that usually requires moderate effort to fix.");
      writer.appendLine("If you address it, your application will save " + formatBytes(totalSaving) + ".");
      writer.appendLine(paidModeAdvice);
      return;
    }
    writer.appendLine("TL;DR: we estimate that if you switch to JDK 9 or newer," + output.LINE_BREAK +
        "your application will save " + formatBytes(totalSaving) + "." +
        output.LINE_BREAK +
        output.LINE_BREAK + "The app that generated this heap dump runs on JDK version " + javaVersion + "." +
        output.LINE_BREAK + "We found a problem with buffers managed by JDK SSL Engine code." +
        output.LINE_BREAK + "This problem has been fixed in JDK 9 and newer." +
        output.LINE_BREAK +
        output.LINE_BREAK + "In more details:" +
        output.LINE_BREAK +
        output.LINE_BREAK + "The " + output.bigCode("byte[]")+" buffers managed by " + output.classRef("sun.security.ssl.EngineInputRecord") + output.fieldRef(".buf") +
        output.LINE_BREAK + "contain handshake messages. The size of these buffers is hardcoded to 16921" +
        output.LINE_BREAK + "and cannot be changed. Thus when handshake messages are short, and the number of" +
        output.LINE_BREAK + "open SSL connections is high, a lot of memory can be wasted by the unused portions" +
        output.LINE_BREAK + "of these buffers (trailing zeroes).");
  }
}
