/*
 * Pairs a list of analysis entries with their combined weight in bytes. groupBySource builds it,
 * and addProblem and writeSources read it.
 */
package com.beltarex.analysis.problems;

import com.beltarex.analysis.Report;

import java.util.List;

public class SourceGroup {
    final List<Report> entries;
    final long totalBytes;

    protected SourceGroup(List<Report> entries, long bytes) {
        this.entries = entries;
        this.totalBytes = bytes;
    }
}
