/*
 * Holds what findWastedRange measured: the shortest sampled array length, the fewest trailing zero
 * bytes, and the matched report.
 */
package com.beltarex.analysis.problems;

import com.beltarex.analysis.Report;

final class WasteRange {
    final int arrayLength;
    final int trailingZeros;
    final Report report;

    WasteRange(int arrayLength, int trailingZeros, Report report) {
        this.arrayLength = arrayLength;
        this.trailingZeros = trailingZeros;
        this.report = report;
    }
}
