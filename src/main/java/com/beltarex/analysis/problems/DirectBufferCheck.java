/*
 * Detects per-thread NIO temporary direct buffer caches in a heap dump and reports their combined
 * size, with a suggested cap for the cached buffer size. analyze walks each entry of
 * analysis.primaryEntries upward through its path nodes. It keeps only entries whose chain is a
 * ByteBuffer array, then the buffers field of sun.nio.ch.Util$BufferCache, then the value side of
 * a ThreadLocal map. The matches are summed and checked against a multiple of the inherited
 * minOverhead. The output is a short message when paidMode is off, or otherwise the full
 * explanation with a computed -Djdk.nio.maxCachedBufferSize value.
 */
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

  public DirectBufferCheck(HeapAnalysis heap, AnalysisResult analysis, ReportHtmlFormatter formatter, long minSize,
                           ProblemSink sink) {
    super(heap, analysis, formatter, minSize, "DirectByteBuffers", sink, "Easy-to-fix problem found: special kind of DirectByteBuffers taking much off-heap memory", "Easy-to-fix problem found: special kind of buffers taking much memory");
  }

  @Override
  protected final void analyze() {
    // Collects the matching reports; the 2 is only the starting capacity, and the list grows for
    // any number of matches.
    List<Report> reports = new ArrayList<>(2);
    // Look for ByteBuffer[] arrays held by sun.nio.ch.Util$BufferCache.buffers inside a ThreadLocalMap
    for (Report report : analysis.primaryEntries) {
      if (!(report.root instanceof ArrayElementsPath)) {
        continue;
      }
      ArrayElementsPath ap = (ArrayElementsPath) report.root;
      // The null test comes first, so an array whose element class name is unknown is skipped
      // instead of being dereferenced.
      if (ap.classInfo.elementClassName == null || !ap.classInfo.elementClassName.equals("java.nio.ByteBuffer")) {
        continue;
      }
      // Moves one step toward the object holding the array; each step must match, or the report is
      // dropped.
      PathNode path = ap.getParent();
      if (!(path instanceof FieldPath)) {
        continue;
      }
      FieldPath fp = (FieldPath) path;
      if (!fp.classInfo.name.equals("sun.nio.ch.Util$BufferCache") || !fp.getField().name.equals("buffers")) {
        continue;
      }
      path = path.getParent();
      if (!(path instanceof MapEntriesPath)) {
        continue;
      }
      MapEntriesPath tlp = (MapEntriesPath) path;
      // Entries reached through keys only are rejected, so only maps traversed through their
      // values, where the buffer cache sits in this chain, count.
      if (!tlp.classInfo.name.equals("java.lang.ThreadLocal$ThreadLocalMap") || tlp.keysOnly) {
        continue;
      }
      reports.add(report);
    }
    // Returning here also means the reduce calls below always have at least one element, so their
    // get() cannot fail on an empty result.
    if (reports.isEmpty()) {
      return;
    }
    long totalSize = reports.stream().map(r -> r.weight).reduce((a, b) -> a + b).get();
    // Reported only when the total reaches four times the base minimum overhead; for example, with
    // minOverhead 1,000,000, a total of 3,999,999 is ignored.
    if (totalSize < minOverhead * 4) {
      return;
    }
    String details = ("Total memory used by these buffers is " + formatBytes(totalSize)) + LINE_BREAK;

    if (!paidMode) {
      output.appendLine("We found a problem with I/O buffers using a lot of memory somewhere.");
      output.appendLine("Such objects waste memory, and may also make GC performance worse.");
      output.appendLine(details);
      output.appendLine("This problem is extremely easy to fix, by making one JVM option change.");
      output.appendLine(paidModeAdvice);
      return;
    }
    // The average is total weight divided by the summed size fields of the matches, and half of it
    // is proposed as the limit; for example, weights summing to 6,000,000 with sizes summing to 3
    // give 2,000,000 and a suggestion of 1,000,000.
    long avgSize = totalSize / reports.stream().map(r -> r.size).reduce((a, b) -> a + b).get();
    long suggestedBufferSize = avgSize / 2;

    // Values above 1000 are truncated to a whole multiple of 1000, so 12,345 becomes 12,000;
    // values of 1000 or less are left as they are.
    if (suggestedBufferSize > 1000) {
      suggestedBufferSize = suggestedBufferSize / 1000 * 1000;
    }
    output.appendLine("We found a potential problem: native (off-heap) memory allocated by temporary " + formatter.classRef("DirectByteBuffer") + "s" +
      LINE_BREAK + "that are created behind the scenes by threads performing I/O." +
      LINE_BREAK + details +
      LINE_BREAK + "To reduce memory taken by these DirectByteBuffers, use the following JVM flag:" +
      LINE_BREAK +
      LINE_BREAK + formatter.bigCode("-Djdk.nio.maxCachedBufferSize=" + suggestedBufferSize) +
      LINE_BREAK +
      LINE_BREAK + "In more details:" +
      LINE_BREAK + "When Java NIO APIs are used by a thread to read/write data into " + formatter.classRef("HeapByteBuffer") + "s," +
      LINE_BREAK + "the JDK code automatically creates one or more " + formatter.classRef("DirectByteBuffer") + " for the same thread." +
      LINE_BREAK + "They are needed because the OS can read/write data only from/to DirectByteBuffers." +
      LINE_BREAK + "These DirectByteBuffers hold native memory outside the heap of your application." +
      LINE_BREAK + "They are cached by the JDK and released only after the thread terminates and GC is performed." +
      LINE_BREAK + "Therefore in the worst case the above buffers may create an equivalent of a memory leak." +
      LINE_BREAK + "The problematic " + formatter.classRef("DirectByteBuffer") + " objects are referenced by " + formatter.classRef("java.nio.ByteBuffer[]") + " array," +
      LINE_BREAK + "which in turn is referenced by " + formatter.classRef("sun.nio.ch.Util$BufferCache") + formatter.fieldRef(".buffers") +
      LINE_BREAK +
      LINE_BREAK + "Fortunately, starting from JDK 1.8u102, the " + formatter.bigCode("-Djdk.nio.maxCachedBufferSize") + " JVM property" +
      LINE_BREAK + "mentioned above allows you to limit the per-thread DirectByteBuffer size." +
      LINE_BREAK + "You may also conside reducing the number of I/O threads, if possible." +
      LINE_BREAK +
      LINE_BREAK + "See " + ReportHtmlFormatter.externalLink("https://dzone.com/articles/troubleshooting-problems-with-native-off-heap-memo", "this article", true) + " for details about I/O threads that use ByteBuffers");
  }
}
