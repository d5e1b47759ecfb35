/*
 * Compares the bytes held by direct buffers against the direct-memory limit. When
 * -XX:MaxDirectMemorySize is not recorded, the maximum heap size is used as the limit instead. At
 * 85 percent of the limit or more, it writes a warning. In paid mode the message names the flag
 * that set the limit and suggests a new value of 1.3 times current usage. The analysis result is
 * null, so only heap statistics are read.
 */
package com.beltarex.analysis.problems;

import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.JvmInfo;
import com.beltarex.license.ProblemSink;
import com.beltarex.report.ReportHtmlFormatter;

/**
 * Detects high direct (off-heap) memory usage from {@code DirectByteBuffer} objects and recommends
 * increasing {@code -XX:MaxDirectMemorySize}.
 */
public final class DirectBufferReport extends ReportBase {
    /** Creates a new DirectBufferReport. */
    public DirectBufferReport(
            HeapAnalysis heap, ReportHtmlFormatter formatter, long minSize, ProblemSink settings) {
        super(
                heap,
                null,
                formatter,
                minSize,
                "DirectByteBuffers",
                settings,
            "Easy-to-fix problem found: DirectByteBuffers taking critical amount of off-heap memory",
                    "Easy-to-fix problem found: buffers taking critical amount of memory");
    }

    @Override
    protected final void analyze() {
        // Element 0 of the returned array is read as the total direct-buffer byte count.
        long[] counters = heap.directBufferStats();
        boolean maxDirectMemorySet = false;
        JvmInfo jvmInfo = heap.jvmInfo();
        long maxDirectMemory = jvmInfo.maxDirectMemory;
        // A negative value counts as not set. If the heap maximum is also negative, no limit is
        // known and nothing is reported.
        if (maxDirectMemory < 0L) {
            maxDirectMemory = jvmInfo.maxHeapSize;
            if (maxDirectMemory < 0L) return;
        } else {
            maxDirectMemorySet = true;
        }

        long limit = maxDirectMemory;
        long directBytesCount = counters[0];
        // The percentage is truncated to an int. For example, 900 MB used against a 1000 MB limit
        // gives 90, which passes the 85 cutoff; 849 MB would give 84 and return early.
        int bufferMemoryPercentage = (int) ((double) directBytesCount / limit * 100.0);
        if (bufferMemoryPercentage < 85) return;

        if (!paidMode)
            output.appendLine(
                    "We found a problem with buffers using a lot of memory.<br>\n"
                            + "This can potentially lead to an OutOfMemoryError.<br>\n"
                            + "This problem is extremely easy to fix, by making one JVM option change.<br>\n"
                            + paidModeAdvice);
        else {
            // The flag named in the message is whichever value supplied the limit. The fix advice
            // always recommends -XX:MaxDirectMemorySize.
            String flagName = maxDirectMemorySet ? "-XX:MaxDirectMemorySize" : "-Xmx";
            // 1.3 times current usage, so 900 MB in use yields a suggestion of about 1170 MB.
            long suggestedLimit = (long) (1.3 * directBytesCount);
            String suggestedLimitText = formatter.formatSize(suggestedLimit);
            output.appendLine(
                    "We found a problem: native (off-heap) memory allocated by "
                            + formatter.classRef("DirectByteBuffer")
                            + "s<br>\n"
                            + "("
                            + formatter.formatSize(directBytesCount)
                            + ") is at "
                            + bufferMemoryPercentage
                            + " percent of the limit ("
                            + formatter.formatSize(limit)
                            + "), specified via the "
                            + flagName
                            + " JVM flag.<br>\n"
                            + "<br>\n"
                            + "To fix this problem quickly, increase the amount of off-heap memory available for<br>\n"
                            + "DirectByteBuffers to e.g. "
                            + suggestedLimitText
                            + " using -XX:MaxDirectMemorySize JVM flag.<br>\n");
        }
    }
}
