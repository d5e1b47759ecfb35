/*
 * On JDKs before 9 that store String characters as two-byte chars, estimates how much heap a move
 * to compact byte[] strings would save. It starts from the String class's inclusive size. From
 * that it subtracts the String objects' shallow size, one array header per string, and the
 * characters that would stay two bytes wide. Half the remainder is the estimated saving. If the
 * saving reaches twice minOverhead, it is added to the title and explained at a level of detail
 * that depends on paidMode.
 */
package com.beltarex.analysis.problems;

import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.HeapObject;
import com.beltarex.heap.AbstractStringReader;
import com.beltarex.license.ProblemSink;
import com.beltarex.report.ReportHtmlFormatter;

/**
 * Detects {@code String} objects backed by {@code char[]} on legacy JDKs (pre-9) and estimates
 * memory wasted versus the compact byte[] representation.
 */
public final class JdkStringsReport extends ReportBase {
    /** Creates a new JdkStringsReport. */
    public JdkStringsReport(
            HeapAnalysis heap, ReportHtmlFormatter formatter, long minSize, ProblemSink settings) {
        super(
                heap,
                null,
                formatter,
                minSize,
                "arrays",
                settings,
            "Preventable problem found: Strings wasting memory due to old JDK",
                    "Found preventable problem that bloats your heap");
    }

    @Override
    protected final void analyze() {
        String javaVersion = heap.javaVersion();
        // Non-legacy versions return at once, so newer dumps produce an empty report.
        if (!HeapAnalysis.isLegacyJava(javaVersion)) return;

        AbstractStringReader strReader = heap.snapshot.stringReader;
        // No estimate is made when the string reader reports compressed storage or has its
        // isClassObject flag set.
        if (strReader.compressed || strReader.isClassObject) return;

        HeapObject stringObj = heap.snapshot.stringClass.getStats();
        long stringBytes = stringObj.implInclusiveSize.get();
        int stringCount = stringObj.count;
        long shallowSize = stringObj.shallowSize;

        // What remains approximates the bytes of the backing char arrays' contents. For example,
        // 10,000,000 inclusive bytes minus 2,400,000 shallow bytes minus 100,000 strings times a
        // 16-byte header leaves 6,000,000.
        long charBytes = stringBytes - shallowSize - (long) stringCount * heap.snapshot.arrayHeaderSize;

        // wideStringChars is doubled because each such character keeps two bytes. Continuing the
        // example, 500,000 wide chars remove 1,000,000 bytes, leaving 5,000,000 compactable bytes.
        long compactableCharBytes = charBytes - (heap.wideStringChars << 1);
        // One of every two bytes would be saved, so the 5,000,000 compactable bytes in the example
        // give an estimate of 2,500,000.
        long byteArrayStringSize = compactableCharBytes / 2L;
        // minOverhead is 2% of the heap, so this threshold works out to 4% of the heap.
        if (byteArrayStringSize < (minOverhead << 1)) return;
        // The estimate is also appended to the section title and drives its severity in
        // buildSection.
        addOverheadLine(byteArrayStringSize);

        if (!paidMode) {
            output.appendLine(
                    "We found a problem that usually requires moderate effort to fix.");
            output.appendLine(
                    "If you fix it, your application will save "
                            + formatBytes(byteArrayStringSize)
                            + ".");
            output.appendLine(paidModeAdvice);
        } else {
            output.appendLine(
                    "TL;DR: we estimate that if you switch to JDK 9 or newer,<br>\n"
                            + "your application will save "
                            + formatBytes(byteArrayStringSize)
                            + ".<br>\n"
                            + "<br>\n"
                            + "The app that generated this heap dump runs on JDK version "
                            + javaVersion
                            + ".<br>\n"
                            + "The dump contains "
                            + formatter.formatCount(stringCount)
                            + " instances of "
                            + formatter.classRef("java.lang.String")
                            + ", that take "
                            + formatter.sizeAndShare(stringBytes)
                            + ".<br>\n"
                            + "<br>\n"
                            + "Prior to JDK 9, "
                            + formatter.bigCode("String")
                            + " objects are backed by "
                            + formatter.bigCode("char[]")
                            + " arrays,<br>\n"
                            + "and thus use two bytes per a single character.<br>\n"
                            + "Starting from JDK 9, strings that contain only ASCII characters are backed by "
                            + formatter.bigCode("byte[]")
                            + " arrays,<br>\n"
                            + "and thus use only one byte per a single character.<br>\n"
                            + "Thus in the best case, Strings use nearly twice less memory in a JDK 9+ JVM<br>\n"
                            + "compared to older JVMs");
        }
    }
}
