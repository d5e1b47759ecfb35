/*
 * Finds every class whose name ends in io.netty.buffer.PoolChunk and, for each, estimates how much
 * of its pooled memory arrays goes unused and which maxOrder system property value would shrink
 * them. findPoolChunks creates one check per match and carries the package prefix into both the
 * inspected class name and the property key. analyze uses findWastedRange from the base to get the
 * array length and trailing zeros, derives a used size with a floor of 128 KB, and turns both the
 * used and current sizes into maxOrder values through SizeUtils.orderFor. Output appears only when
 * the saving clears minOverhead and a lower order results.
 */
package com.beltarex.analysis.problems;

import com.beltarex.report.ReportHtmlFormatter;
import com.beltarex.heap.ClassInfo;
import com.beltarex.analysis.AnalysisResult;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.license.ProblemSink;
import com.beltarex.util.SizeUtils;
import java.util.ArrayList;
import java.util.List;

public final class NettyPoolChunkCheck extends ArrayReportBase {
  /**
   * Property name including any package prefix; for example, the prefix "a.b." gives
   * "a.b.io.netty.allocator.maxOrder".
   */
  private final String maxOrderKey;
  /**
   * Flag text up to and including the equals sign; analyze appends the suggested order.
   */
  private final String jvmFlag;

  public static List<NettyPoolChunkCheck> findPoolChunks(HeapAnalysis heap, AnalysisResult analysis, ReportHtmlFormatter formatter, long minSize, ProblemSink sink) {
    List<NettyPoolChunkCheck> res = new ArrayList<>();
    String className = "io.netty.buffer.PoolChunk";
    for (ClassInfo ci : heap.snapshot.classes) {
      if (ci.name.endsWith(className)) {
        // Everything before the matched suffix; it is empty when the class sits in its standard
        // package.
        String prefix = ci.name.substring(0, ci.name.length() - className.length());
        res.add(new NettyPoolChunkCheck(heap, analysis, formatter, minSize, sink, prefix));
      }
    }
    return res;
  }

  private NettyPoolChunkCheck(HeapAnalysis heap, AnalysisResult analysis, ReportHtmlFormatter formatter, long minSize, ProblemSink sink, String pkg) {
    super(heap, analysis, formatter, minSize, sink,
        "Easy-to-fix problem found: underutilized Netty I/O buffers",
        "Easy-to-fix problem found: underutilized buffers somewhere",
        pkg + "io.netty.buffer.PoolChunk",
        "memory");
    maxOrderKey = pkg + "io.netty.allocator.maxOrder";
    jvmFlag = "-D" + maxOrderKey + "=";
  }

  @Override
  protected final void analyze() {
    WasteRange range = findWastedRange();
    if (range == null) {
      return;
    }

    // Only arrays whose trailing zeros exceed half their length qualify; for example, a length of
    // 16,777,216 needs more than 8,388,608 zeros.
    if (range.trailingZeros <= range.arrayLength / 2) {
      return;
    }
    int minUsedSize = 1024 * 128;
    int usedSize = (int) SizeUtils.roundUp(range.arrayLength - range.trailingZeros);
    // The floor keeps the suggestion at 128 KB or more (131,072 bytes, which is 16 pages of 8192),
    // however little of the array is used.
    usedSize = Math.max(usedSize, minUsedSize);
    // The saving is the per-array shrink multiplied by the report's size field; for example,
    // shrinking a length of 16,777,216 to 131,072 saves 16,646,144 per array, times size.
    long savings = range.report.size * (range.arrayLength - usedSize);
    // maxOrder values for the suggested and the current chunk size (8192-byte pages)
    int suggestedMaxOrder = SizeUtils.orderFor(usedSize / 8192);
    int currentMaxOrder = SizeUtils.orderFor(range.arrayLength / 8192);

    // A suggested order equal to or above the current one would not shrink the arrays, so nothing
    // is reported in that case.
    if (savings < minOverhead || suggestedMaxOrder >= currentMaxOrder) {
      return;
    }
    // Added before the paidMode branch, so it is added in both output modes.
    addOverheadLine(savings);
    String details = ("If you fix it, you will save about " + formatBytes(savings)) +
                     LINE_BREAK;
    if (!paidMode) {
      output.appendLine("We found a problem with the underutilized buffers somewhere");
      output.appendLine("Such objects waste memory, and may also make GC performance worse.");
      output.appendLine(details);
      output.appendLine("This problem is extremely easy to fix, by making one JVM option change.");
      output.appendLine(paidModeAdvice);
      return;
    }
    output.appendLine(("We found a problem with I/O buffers managed by the Netty framework." + LINE_BREAK +
      details +
      LINE_BREAK + "This problem is due to under-utilized arrays referenced by"
    ) + LINE_BREAK +
      formatter.classRef(className) + formatter.fieldRef(".memory") + " data fields." +
      LINE_BREAK + "To fix it, we suggest to run your application's JVM with the following command line flag:" +
      LINE_BREAK +
      LINE_BREAK + formatter.bigCode(jvmFlag + suggestedMaxOrder) +
      LINE_BREAK +
      LINE_BREAK + "In more details:" +
      LINE_BREAK +
      LINE_BREAK + "Netty manages its own “memory pools”. It allocates some number of " + formatter.bigCode("PoolChunk") + " objects," +
      LINE_BREAK + "each of which has its own fixed-size " + formatter.bigCode("byte[] memory") + " array. Actual buffers for Netty" +
      LINE_BREAK + "messages are reserved and un-reserved within these arrays. The size of " +
      ReportHtmlFormatter.externalLink("https://github.com/netty/netty/blob/4.1/buffer/src/main/java/io/netty/buffer/PoolChunk.java#L149", "PoolChunk.memory", true) +
      LINE_BREAK + "is determined by " + ReportHtmlFormatter.externalLink("https://github.com/netty/netty/blob/4.1/buffer/src/main/java/io/netty/buffer/PooledByteBufAllocator.java#L84", "PooledByteBufAllocator.DEFAULT_MAX_ORDER", true) +
      " constant as " + formatter.bigCode("8192 << maxOrder") + "." +
      LINE_BREAK + "The latter is set as " + formatter.bigCode("int defaultMaxOrder = SystemPropertyUtil.getInt(\"" + maxOrderKey + "\", 11);") + "." +
      LINE_BREAK + "Thus by default PoolChunk.memory size equals " + formatter.bigCode("8192 << 11 = 16MB") + ". It can be reduced by" +
      LINE_BREAK + "setting the " + formatter.bigCode(maxOrderKey) + " Java system property to less than 11, for example" +
      LINE_BREAK + "to 8 for 1MB PoolChunks." +
      LINE_BREAK +
      LINE_BREAK + "BeltaRex looks at the contents of these buffers and determines their actual usage" +
      LINE_BREAK + "(how many nonzero elements they have in the front). Then it adds some \"safety margin\"" +
      LINE_BREAK + "to it and determines the optimum size of buffers (not too much above actual usage," +
      LINE_BREAK + "but still big enough). Then this is transformed back to the magic " + formatter.bigCode("maxOrder") + " number.");
  }
}
