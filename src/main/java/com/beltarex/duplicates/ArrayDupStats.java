/*
 * Duplicate group for arrays. Grouping, merging, similarity and splitting all come from
 * DuplicateGroup. This class only sets the report label to "arrays" and makes sub-groups and
 * copies of its own type.
 */
package com.beltarex.duplicates;

import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.Report;
import com.beltarex.collect.PathNode;
import com.beltarex.license.AnalysisConfig;
import com.beltarex.license.MarkupFormatter;

import java.util.List;

/** Used to accumulate duplicates statistics for arrays. */
public final class ArrayDupStats extends DuplicateGroup {
    public ArrayDupStats(PathNode path) {
        super(path);
    }

    @Override
    public final Report report(AnalysisConfig aConfig, List path,
                                           HeapAnalysis analysis, MarkupFormatter mf) {
        return buildTopReport(analysis, mf, path, "arrays");
    }

    @Override
    protected final DuplicateGroup create(PathNode path) {
        return new ArrayDupStats(path);
    }

    @Override
    public final DupStats copy() {
        // The copy starts empty on the same path node and takes this group's totals, ids and class
        // indexes through mergeWith.
        ArrayDupStats result = new ArrayDupStats(node);
        result.mergeWith(this);
        return result;
    }
}
