/*
 * Indexes the high-self-memory analysis results by payload, which lookup matches against class
 * names, in two maps for primary and secondary entries. buildIndex must run before lookup, because
 * the map array starts with null slots.
 */
package com.beltarex.analysis;

import com.beltarex.heap.ClassInfo;
import com.beltarex.license.AnalysisConfig;
import com.beltarex.report.ReportHtmlFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ReportIndex {
    private final HeapAnalysis context;
    private final Map[] indexes = new Map[2];

    // Store reference to the heap analysis context
    public ReportIndex(HeapAnalysis context) {
        this.context = context;
    }

    // Populate index from analysis results
    public final void buildIndex(AnalysisConfig cfg, long threshold, ReportHtmlFormatter formatter) {
        AnalysisResult result = context.analyze(ProblemKind.HIGH_SELF_MEM, cfg, formatter);
        int idx = -1;

        // Index 0 is built from the primary entries and index 1 from the secondary entries.
        for (List<Report> reportList : new List[]{result.primaryEntries, result.secondaryEntries}) {
            idx++;
            Map<String, List<Report>> map = new HashMap<>();
            indexes[idx] = map;

            for (Report report : reportList) {
                List<Report> reports = map.get(report.payload);
                if (reports == null) {
                    reports = new ArrayList<>(4);
                    map.put((String) report.payload, reports);
                }

                // Only secondary entries are filtered by weight. The key is created before this
                // check, so a class whose secondary reports all fall below the threshold maps to
                // an empty list, not to nothing.
                if (report.weight < threshold && idx != 0) continue;
                reports.add(report);
            }
        }
    }

    // Return results from index by class name
    public final AnalysisResult lookup(ClassInfo classInfo) {
        List<Report> reports0 = (List<Report>) this.indexes[0].get(classInfo.name);
        List<Report> reports1 = (List<Report>) this.indexes[1].get(classInfo.name);
        if (reports0 == null && reports1 == null) return null;
        // A class found in only one map gets null for the other list.
        return new AnalysisResult(reports0, reports1, null, 0);
    }
}
