/*
 * Walks every secondary analysis entry that weighs at least minSize and climbs its path to the
 * topmost node. It keeps only entries whose top class is not a user class according to
 * ClientIdentity. Entries rooted at a field are passed over with continue. Map-entry paths whose
 * top class is HashMap, LinkedHashMap or Hashtable are singled out and cast to MapEntriesPath. The
 * report unit passed to the base class is "strings".
 */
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
        for (Iterator<Report> iterator = analysis.secondaryEntries.iterator(); iterator.hasNext(); ) {
            Report secondary = iterator.next();
            // Entries lighter than minSize are ignored entirely.
            if (secondary.weight >= minSize) {
                PathNode root = secondary.root;
                // curr is advanced through getParent until it has no parent, so rootClassName and
                // ownerType describe the outermost holder rather than the entry's own root node.
                PathNode curr = root;
                if (root.getParent() != null) {
                    while (curr.getParent() != null) curr = curr.getParent();
                }
                String rootClassName = curr.classInfo.name;

                if (!ClientIdentity.isUserClass(rootClassName)) {
                    String ownerType = curr.classInfo.displayName;
                    if (root instanceof FieldPath) {
                        String fieldName = ((FieldPath) root).getField().name;
                        continue;
                    }

                    // The test uses the outermost class name, not the class of root. A map-entries
                    // root therefore passes only when the whole path starts inside one of the
                    // three JDK map types.
                    if (!(root instanceof ArrayElementsPath) && !(root instanceof ListElementsPath)
                            && (root instanceof MapEntriesPath)
                            && (rootClassName.equals("java.util.HashMap")
                            || rootClassName.equals("java.util.LinkedHashMap")
                            || rootClassName.equals("java.util.Hashtable"))) {
                        MapEntriesPath mapEntriesPath = (MapEntriesPath) root;
                    }
                }
            }
        }
    }


}
