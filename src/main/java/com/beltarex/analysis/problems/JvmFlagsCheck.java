/*
 * Builds the report section that judges the JVM heap flags recorded for a heap dump. The
 * constructor hands ReportBase one message, chosen by whether any JVM arguments were recorded, in
 * two argument slots. analyze() takes one of two paths. With no recorded arguments it writes only
 * instructions for supplying them. Otherwise it runs independent checks on -Xmx, -Xms, the G1
 * region size and the live set versus the max heap, collects each finding in a list, and prints
 * the findings numbered; nothing is written when no check fires.
 */
package com.beltarex.analysis.problems;

import com.beltarex.analysis.Confidence;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.JvmInfo;
import com.beltarex.license.ProblemSink;
import com.beltarex.report.ReportHtmlFormatter;

import java.util.ArrayList;
import java.util.List;

public final class JvmFlagsCheck extends ReportBase {
  /**
   * The message is computed twice from the same heap. Both calls return the same text, because the
   * choice depends only on whether the recorded argument string is empty.
   */
  public JvmFlagsCheck(HeapAnalysis heap, ReportHtmlFormatter formatter, long minSize, ProblemSink problemSink) {
    super(heap, null, formatter, minSize, "", problemSink, preventableProblemMessage(heap), preventableProblemMessage(heap));
  }

  /**
   * An empty argument string is the only case read as "flags not provided". Any non-empty string,
   * even one without heap flags, gets the plural "problem(s)" message.
   */
  private static String preventableProblemMessage(HeapAnalysis heap) {
    if (heap.jvmInfo().jvmArguments.isEmpty())
      return "Preventable problem found: JVM flags are not provided";
    else
      return "Preventable problem(s) with JVM flags found";
  }

  @Override
  protected final void analyze() {
    JvmInfo jvmInfo = heap.jvmInfo();
    String jvmArguments = jvmInfo.jvmArguments;
    // Without flags none of the size checks below can run, so this branch only explains how to
    // supply them, through a flags file or by having the app store its input arguments as a system
    // property.
    if (jvmArguments.isEmpty()) {
      output.appendLine("The JVM flags (java command line arguments) for the app that generated this heap dump" +
              "<br>\nare not provided." +
              LINE_BREAK +
              LINE_BREAK +
              "When the JVM flags, such as maximum heap size (-Xmx) etc. are available, we can check" +
              LINE_BREAK +
              "for some errors, and do several types of analysis much more precisely. However, the" +
              LINE_BREAK +
              "JVM itself does not save its flags in the heap dump. To address this issue, you can do" +
              LINE_BREAK +
              "one of two things:" +
              LINE_BREAK +
              "<br>\n" +
              "1. Copy the correct JVM flags into a text file (several flags per line is ok), and rerun" +
              LINE_BREAK +
              "the beltarex analysis as " + formatter.bigCode("beltarex.sh <dump file> -jvm_flags_file flags.txt") + "</li>" +
              LINE_BREAK +
              "<br>\n2. Alternatively, you can modify your app by adding the following code to it (this code" +
              LINE_BREAK +
              "should run early, before the dump is generated:" +
              LINE_BREAK +
              "<br>\n" +
              ReportHtmlFormatter.preBlock("  import java.lang.management.ManagementFactory;\n\n" +
                      "  List<String> jvmArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();\n" +
                      "  // You can also use \"beltarex.java.vm.inputarguments\" below\n" +
                      "  System.getProperties().put(\"java.vm.inputarguments\", String.join(\" \", jvmArgs));\n") +
              LINE_BREAK +
              "In the latter case, the app will write its JVM flags into the heap dump every time it runs," +
              LINE_BREAK +
              "and you will not need to worry about providing them to BeltaRex separately.");
    } else {
      // The live-set size comes from the heap analysis, not from JvmInfo. It is compared only
      // against percentage thresholds of the max heap further down.
      long liveSetSize = heap.liveBytes;
      long specifiedInitialHeap = jvmInfo.initialHeapSize;
      long specifiedMaxHeap = jvmInfo.maxHeapSize;
      // An explicit region size is trusted only when its confidence is EXACT. Otherwise -1 makes
      // the region check at the G1 comparison below skip entirely.
      long specifiedRegionSize = jvmInfo.regionConfidence == Confidence.EXACT ? jvmInfo.regionSize : -1L;

      String Xmx = formatter.bigCode("-Xmx") + " flag";
      String Xms = formatter.bigCode("-Xms") + " flag";

      List<String> problems = new ArrayList<>();

      // A max heap of zero or less is treated as not specified. The three -Xmx/-Xms checks that
      // follow cover disjoint cases, so at most one of them fires.
      if (specifiedMaxHeap <= 0) {
        problems.add("No " + Xmx + " is specified. This flag sets the maximum heap size." + LINE_BREAK +
                "In its absence, the JVM sets the maximum heap size using its own heuristics, which may not" + LINE_BREAK +
                "match your expectations. The heap may end up being too small or too big, causing degraded" + LINE_BREAK +
                "GC performance, OutOfMemoryError, or wasted resources.");
      }

      if (specifiedMaxHeap > 0 && specifiedInitialHeap <= 0) {
        problems.add("The " + Xmx + " (maximum heap size) is specified, but the " + Xms + LINE_BREAK +
                "(minimum heap size) is not. This is not good for almost all types of apps, except maybe" + LINE_BREAK +
                "when you run several Java apps in the same container/host and allow them to compete for memory." + LINE_BREAK +
                "With no " + Xms + ", the JVM will set the initial heap size to some value smaller than" + LINE_BREAK +
                "the maximum heap size, and often will not increase the heap for long time even when there" + LINE_BREAK +
                "is intensive GC that affects performance. Thus, we recommend to always set both the" + LINE_BREAK +
                Xmx + " and " + Xms + " explicitly to the same value.");
      }

      // Fires only when both flags are set and -Xms is strictly below -Xmx. Equal values, or -Xms
      // above -Xmx, add nothing here.
      if (specifiedMaxHeap > 0 && specifiedInitialHeap > 0 && specifiedInitialHeap < specifiedMaxHeap) {
        problems.add("Both the " + Xmx + " (maximum heap size) and the " + Xms + " (minimum heap size) flags" + LINE_BREAK +
                "are specified. However, -Xms is smaller than -Xmx. This is not good for almost all types of apps," + LINE_BREAK +
                "except maybe when you run several Java apps in the same container/host and allow them to compete" + LINE_BREAK +
                "for memory. With no -Xmx smaller than -Xmx, the JVM will start with a smaller heap, and often will" + LINE_BREAK +
                "not increase it for long time even when there is intensive GC that affects performance. Thus, we" + LINE_BREAK +
                "recommend to always set both the " + Xmx + " and " + Xms + " explicitly to the same value.");
      }

      // The expected default region size comes from JvmInfo.regionSizeFor, using the max heap and
      // the Java version. Only an explicit size smaller than that default is reported; a larger
      // one passes silently.
      if (specifiedMaxHeap > 0 && specifiedRegionSize > 0) {
        int regionSizeMB = JvmInfo.regionSizeFor(specifiedMaxHeap, jvmInfo.javaVersion);
        // The cast to long comes before the multiplications, so the MB-to-bytes conversion is done
        // in 64-bit arithmetic rather than int arithmetic.
        long regionSize = (long) regionSizeMB * 1024 * 1024;
        if (regionSize > specifiedRegionSize)
          problems.add("The -XX:G1HeapRegionSize JVM flag is set to " + formatter.formatSize(specifiedRegionSize) + ", " + LINE_BREAK +
                  "which is smaller than the default value of " + regionSizeMB + " MB. This may affect " + LINE_BREAK +
                  "performance and memory usage. Consider using the default value or adjusting it based on your needs.");
      }

      // The live-set comparisons run only when the max heap is at least 200 MiB (209715200 bytes).
      // Smaller or unspecified heaps skip them.
      final long heapSizeForSmallThresh = 200L * 1024 * 1024;
      if (specifiedMaxHeap >= heapSizeForSmallThresh) {
        // Each threshold is a percentage of the max heap, multiplied before dividing so integer
        // division truncates only once. For a 1 GiB heap (1073741824 bytes), tiny is 107374182,
        // small is 214748364, large is 751619276 and close is 966367641 bytes.
        final long tinyHeapThresh = specifiedMaxHeap * tinyHeapPercent / 100;
        final long smallHeapThresh = specifiedMaxHeap * smallHeapPercent / 100;
        final long largeHeapThresh = specifiedMaxHeap * largeHeapPercent / 100;
        final long closeHeapThresh = specifiedMaxHeap * closeHeapPercent / 100;

        String maxHeapStr = formatter.formatSize(specifiedMaxHeap);
        String liveSetStr = formatter.formatSize(liveSetSize);

        // A live set at or below 20% of the max heap means the heap looks too big, and at or below
        // 10% it is "a lot" smaller. For example, 150 MiB live in a 1 GiB heap is 157286400 bytes,
        // which falls between tiny and small, so the text says "considerably".
        if (liveSetSize <= smallHeapThresh) {
          String degree = liveSetSize <= tinyHeapThresh ? "a lot" : "considerably";
          problems.add(String.format("Your maximum heap size (%s) set through the %s is likely too big.", maxHeapStr, Xmx) + LINE_BREAK +
                  String.format("We think so because your live set (memory taken by all live objects) is %s.", liveSetStr) + LINE_BREAK +
                  "This is " + degree + " smaller than your max heap size. This may be justified if your app" + LINE_BREAK +
                  "has a high / very high memory allocation rate, see below. It may also be ok if you took this" + LINE_BREAK +
                  "heap dump at startup or some other unusual situation. Otherwise, you may want to consider" + LINE_BREAK +
                  "reducing your heap size. We recommend the following formula:" + LINE_BREAK +
                  formatter.bigCode("max_heap_size = 2 * live_set + 3 * memory_alloc_rate") + LINE_BREAK +
                  "which ensures that GC pauses happen not too frequently, yet maximum heap is not too big." + LINE_BREAK +
                  "Keeping max heap much higher than that may mean waste of resources, and/or very infrequent" + LINE_BREAK +
                  "garbage collections, which may not be good for various reasons.");
        } else if (!jvmInfo.oomThrown && liveSetSize >= largeHeapThresh) {
          // The "too small" finding needs both a live set at or above 70% of the max heap and no
          // recorded OutOfMemoryError. The wording switches to "very" at 90% or more, e.g. 950 MiB
          // live in a 1 GiB heap.
          String degree = liveSetSize >= closeHeapThresh ? "very" : "quite";
          problems.add(String.format("Your maximum heap size (%s) set through the %s is likely too small.", maxHeapStr, Xmx) + LINE_BREAK +
                  String.format("We think so because your live set (memory taken by all live objects) is %s.", liveSetStr) + LINE_BREAK +
                  "This is " + degree + " close to the max heap size. This may be justified if your app" + LINE_BREAK +
                  "has a low / very low memory allocation rate, see below. It may also be ok if you took this" + LINE_BREAK +
                  "heap dump at startup or some other unusual situation. Otherwise, you may want to consider" + LINE_BREAK +
                  "increasing your heap size. We recommend the following formula:" + LINE_BREAK +
                  formatter.bigCode("max_heap_size = 2 * live_set + 3 * memory_alloc_rate") + LINE_BREAK +
                  "which ensures that GC pauses happen not too frequently, yet maximum heap is not too big." + LINE_BREAK +
                  "Keeping max heap much smaller than that may result in very frequent garbage collections," + LINE_BREAK +
                  "which affect performance negatively. In the worst case, it may cause an OutOfMemoryError.");
        }
      }

      // When flags exist but no check produced a finding, analyze() writes nothing at all, not
      // even the heading.
      if (problems.isEmpty())
        return;

      output.appendLine("We found the following problem(s) with your JVM heap memory configuration:" + LINE_BREAK);

      for (int i = 0; i < problems.size(); i++) {
        // i + 1 is evaluated as integer addition before the string concatenation, so the list is
        // numbered from "1. " upward.
        output.append(i + 1 + ". ");
        output.appendLine(problems.get(i));
        output.append(LINE_BREAK);
      }
    }
  }

  /**
   * These percentages feed the threshold computations above. The small percentage must stay above
   * tiny, and close above large, for the degree wording to make sense. Changing them alters every
   * report's findings.
   */
  private static int tinyHeapPercent = 10;
  private static int smallHeapPercent = 20;
  private static int closeHeapPercent = 90;
  private static int largeHeapPercent = 70;
}
