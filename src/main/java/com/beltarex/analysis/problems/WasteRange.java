package com.beltarex.analysis.problems;

import com.beltarex.analysis.Report;

final class WasteRange {
    final int start;
    final int end;
    final Report report;

    WasteRange(int start, int end, Report report) {
        this.start = start;
        this.end = end;
        this.report = report;
    }
}
