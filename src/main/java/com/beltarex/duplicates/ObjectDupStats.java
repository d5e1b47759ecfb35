/*
 * Duplicate group for ordinary objects. Grouping, merging, similarity and splitting come from
 * DuplicateGroup. This class sets the report label to "objects" and makes sub-groups and copies of
 * its own type.
 */
package com.beltarex.duplicates;

import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.Report;
import com.beltarex.collect.PathNode;
import com.beltarex.license.AnalysisConfig;
import com.beltarex.license.MarkupFormatter;

import java.util.List;

/**
 * Used to accumulate duplicates statistics for objects, except for arrays, strings, and collections
 */
public final class ObjectDupStats extends DuplicateGroup {
    public ObjectDupStats(PathNode path) {
        super(path);
    }

    @Override
    public final Report report(AnalysisConfig aConfig, List path,
                                     HeapAnalysis analysis, MarkupFormatter mf) {
        return buildTopReport(analysis, mf, path, "objects");
    }

    @Override
    protected final DuplicateGroup create(PathNode path) {
        // Because split builds its sub-groups here, they are ObjectDupStats. Once one holds over
        // 100 ids, split stops storing ids seen fewer than four times.
        return new ObjectDupStats(path);
    }

    @Override
    public final DupStats copy() {
        // The copy starts empty on the same node and takes the totals, ids and class indexes
        // through mergeWith.
        ObjectDupStats result = new ObjectDupStats(node);
        result.mergeWith(this);
        return result;
    }
}
