package com.beltarex.analysis.problems;

import com.beltarex.report.ReportHtmlFormatter;
import com.beltarex.analysis.AnalysisResult;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.Report;
import com.beltarex.collect.ArrayElementsPath;
import com.beltarex.collect.FieldPath;
import com.beltarex.collect.MapEntriesPath;
import com.beltarex.collect.PathNode;
import com.beltarex.license.ProblemSink;
import java.util.ArrayList;
import java.util.List;

public final class DirectBufferCheck extends ReportBase {

  public DirectBufferCheck(HeapAnalysis analysis, AnalysisResult result, ReportHtmlFormatter formatter, long minSize,
                           ProblemSink sink) {
    super(analysis, result, formatter, minSize, "DirectByteBuffers", sink, "Easy-to-fix problem found: special kind of DirectByteBuffers taking much off-heap memory", "Easy-to-fix problem found: special kind of buffers taking much memory");
  }

  @Override
  protected final void analyze() {
    List<Report> reports = new ArrayList<>(2);
    // Look for ByteBuffer[] arrays held by sun.nio.ch.Util$BufferCache.buffers inside a ThreadLocalMap
    for (Report report : analysis.primaryEntries) {
      if (!(report.root instanceof ArrayElementsPath)) {
        continue;
      }
      ArrayElementsPath ap = (ArrayElementsPath) report.root;
      if (ap.heapObject.componentName == null || !ap.heapObject.componentName.equals("java.nio.ByteBuffer")) {
        continue;
      }
      PathNode path = ap.getParent();
      if (!(path instanceof FieldPath)) {
        continue;
      }
      FieldPath fp = (FieldPath) path;
      if (!fp.classInfo.name.equals("sun.nio.ch.Util$BufferCache") || !fp.computeShallowSize().name.equals("buffers")) {
        continue;
      }
      path = path.getParent();
      if (!(path instanceof MapEntriesPath)) {
        continue;
      }
      MapEntriesPath tlp = (MapEntriesPath) path;
      if (!tlp.classInfo.name.equals("java.lang.ThreadLocal$ThreadLocalMap") || tlp.keysOnly) {
        continue;
      }
      reports.add(report);
    }
    if (reports.isEmpty()) {
      return;
    }
    long totalSize = reports.stream().map(r -> r.weight).reduce((a, b) -> a + b).get();
    if (totalSize < minOverhead * 4) {
      return;
    }
    String details = ("Total memory used by these buffers is " + formatBytes(totalSize)) + output.LINE_BREAK;

    if (!paidMode) {
      writer.appendLine("We found a problem with I/O buffers using a lot of memory somewhere.");
      writer.appendLine("Such objects waste memory, and may also make GC performance worse.");
      writer.appendLine(details);
      writer.appendLine("This problem is extremely easy to fix, by making one JVM option change.");
      writer.appendLine(paidModeAdvice);
      return;
    }
    long avgSize = totalSize / reports.stream().map(r -> r.size).reduce((a, b) -> a + b).get();
    long suggestedBufferSize = avgSize / 2;

    if (suggestedBufferSize > 1000) {
      suggestedBufferSize = suggestedBufferSize / 1000 * 1000;
    }
    writer.appendLine("We found a potential problem: native (off-heap) memory allocated by temporary " + output.classRef("DirectByteBuffer") + "s" +
      output.LINE_BREAK + "that are created behind the scenes by threads performing I/O." +
      output.LINE_BREAK + details +
      output.LINE_BREAK + "To reduce memory taken by these DirectByteBuffers, use the following JVM flag:" +
      output.LINE_BREAK +
      output.LINE_BREAK + output.bigCode("-Djdk.nio.maxCachedBufferSize=" + suggestedBufferSize) +
      output.LINE_BREAK +
      output.LINE_BREAK + "In more details:" +
      output.LINE_BREAK + "When Java NIO APIs are used by a thread to read/write data into " + output.classRef("HeapByteBuffer") + "s," +
      output.LINE_BREAK + "the JDK code automatically creates one or more " + output.classRef("DirectByteBuffer") + " for the same thread." +
      output.LINE_BREAK + "They are needed because the OS can read/write data only from/to DirectByteBuffers." +
      output.LINE_BREAK + "These DirectByteBuffers hold native memory outside the heap of your application." +
      output.LINE_BREAK + "They are cached by the JDK and released only after the thread terminates and GC is performed." +
      output.LINE_BREAK + "Therefore in the worst case the above buffers may create an equivalent of a memory leak." +
      output.LINE_BREAK + "The problematic " + output.classRef("DirectByteBuffer") + " objects are referenced by " + output.classRef("java.nio.ByteBuffer[]") + " array," +
      output.LINE_BREAK + "which in turn is referenced by " + output.classRef("sun.nio.ch.Util$BufferCache") + output.fieldRef(".buffers") +
      output.LINE_BREAK +
      output.LINE_BREAK + "Fortunately, starting from JDK 1.8u102, the " + output.bigCode("-Djdk.nio.maxCachedBufferSize") + " JVM property" +
      output.LINE_BREAK + "mentioned above allows you to limit the per-thread DirectByteBuffer size." +
      output.LINE_BREAK + "You may also conside reducing the number of I/O threads, if possible." +
      output.LINE_BREAK +
      output.LINE_BREAK + "See " + ReportHtmlFormatter.externalLink("https://dzone.com/articles/troubleshooting-problems-with-native-off-heap-memo", "this article", true) + " for details about I/O threads that use ByteBuffers");
  }
}
