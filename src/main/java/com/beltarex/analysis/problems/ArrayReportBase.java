/*
 * Finds the one secondary analysis entry whose path root is a specific field of a specific class.
 * If that entry weighs at least minSize, it scans the primitive arrays sampled in its traces. It
 * records the shortest array length and the smallest run of trailing zero bytes. The result comes
 * back as a WasteRange, or null, for subclasses to build their report from. The report unit is
 * "arrays".
 */
package com.beltarex.analysis.problems;

import com.beltarex.analysis.AnalysisResult;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.HeapTrace;
import com.beltarex.analysis.Report;
import com.beltarex.collect.FieldPath;
import com.beltarex.collect.PathNode;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.PrimitiveArrayRecord;
import com.beltarex.license.ProblemSink;
import com.beltarex.report.ReportHtmlFormatter;

import java.util.List;

/** Base class for reports about arrays held by a particular field of a particular class. */
public abstract class ArrayReportBase extends ReportBase {
    /**
     * Together with fieldName, this identifies the FieldPath entry that findWastedRange looks for;
     * both are matched by exact string equality.
     */
    protected final String className;
    private String fieldName;

    protected ArrayReportBase(HeapAnalysis heap, AnalysisResult analysis, ReportHtmlFormatter formatter,
            long minSize, ProblemSink settings, String title, String freeTitle, String className, String fieldName) {
        super(heap, analysis, formatter, minSize, "arrays", settings, title, freeTitle);
        this.className = className;
        this.fieldName = fieldName;
    }

    /**
     * Returns null when no FieldPath entry matches className.fieldName, or when the first match
     * weighs less than minSize. Only the first match in secondaryEntries is used, because of the
     * break.
     */
    protected final WasteRange findWastedRange() {
        Report secondary = null;

        for (Report r : analysis.secondaryEntries) {
            PathNode root = r.root;
            if ((root instanceof FieldPath)
                    && ((FieldPath) root).classInfo.name.equals(className)
                    && ((FieldPath) root).getField().name.equals(fieldName)) {
                secondary = r;
                break;
            }
        }

        if ((secondary == null) || (secondary.weight < minSize)) return null;

        // Both minimums start at Integer.MAX_VALUE and keep that value if the traces yield no
        // non-empty primitive array.
        int minLength = Integer.MAX_VALUE;
        int minTrailingZeros = Integer.MAX_VALUE;
        for (HeapTrace trace : (List<HeapTrace>) secondary.payload) {
            int[] samples = trace.samples();
            if (samples == null) continue;

            for (int sample : samples) {
                // A zero sample id is skipped before any record lookup. A null samples array skips
                // the whole trace.
                if (sample == 0) continue;
                HeapRecord heapRecord = heap.snapshot.getRecord(sample);
                if ((heapRecord instanceof PrimitiveArrayRecord)
                        && ((PrimitiveArrayRecord) heapRecord).length > 0) {
                    int arrayLength = ((PrimitiveArrayRecord) heapRecord).length;
                    if (arrayLength < minLength) minLength = arrayLength;
                    // Only the first raw chunk is inspected, so the zero count below covers only
                    // that chunk's bytes.
                    byte[] array = ((PrimitiveArrayRecord) heapRecord).readRawChunks()[0];
                    // The number of trailing zero bytes in the first chunk
                    int trailingZeros = 0;
                    // Counts zero bytes backwards from index arrayLength - 1 and stops at the
                    // first non-zero. For example, bytes [7, 0, 0] with length 3 give 2.
                    for (int i = arrayLength - 1; (i >= 0) && (array[i] == 0); i--) {
                        trailingZeros++;
                    }
                    if (trailingZeros < minTrailingZeros) minTrailingZeros = trailingZeros;
                }
            }
        }

        return new WasteRange(minLength, minTrailingZeros, secondary);
    }
}
