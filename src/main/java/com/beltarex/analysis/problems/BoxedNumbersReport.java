package com.beltarex.analysis.problems;

import com.beltarex.analysis.AnalysisResult;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.Report;
import com.beltarex.collect.ArrayElementsPath;
import com.beltarex.collect.FieldPath;
import com.beltarex.collect.ListElementsPath;
import com.beltarex.collect.MapEntriesPath;
import com.beltarex.collect.PathNode;
import com.beltarex.license.ClientIdentity;
import com.beltarex.license.ProblemSink;
import com.beltarex.report.ReportHtmlFormatter;

import java.util.Iterator;

/** Looks for boxed numbers that can be replaced. */
public final class BoxedNumbersReport extends ReportBase {
    /** Creates a new BoxedNumbersReport. */
    public BoxedNumbersReport(
            HeapAnalysis heap,
            AnalysisResult analysis,
            ReportHtmlFormatter formatter,
            long minSize,
            ProblemSink settings) {
        super(heap, analysis, formatter, minSize, "strings", settings, "Preventable problem found: boxed numbers that can be replaced", "Preventable problem found: suboptimal objects somewhere");
    }

    @Override
    protected final void analyze() {
        for (Iterator iterator = analysis.secondaryEntries.iterator(); iterator.hasNext(); ) {
            Report secondary = (Report) iterator.next();
            if (secondary.weight >= minSize) {
                PathNode root = secondary.root;
                PathNode root1 = root;
                PathNode curr = root1;
                if (root1.getParent() != null) {
                    while (curr.getParent() != null) curr = curr.getParent();
                }
                String boxedType = curr.classInfo.name;

                if (!ClientIdentity.isUserClass(boxedType)) {
                    String ownerType = curr.classInfo.displayName;
                    if (root1 instanceof FieldPath) {
                        String fieldName = ((FieldPath) root1).getField().name;
                        continue;
                    }

                    if (!(root1 instanceof ArrayElementsPath) && !(root1 instanceof ListElementsPath)
                            && (root1 instanceof MapEntriesPath)
                            && (boxedType.equals("java.util.HashMap")
                            || boxedType.equals("java.util.LinkedHashMap")
                            || boxedType.equals("java.util.Hashtable"))) {
                        MapEntriesPath mapEntriesPath = (MapEntriesPath) root1;
                    }
                }
            }
        }
    }


}
