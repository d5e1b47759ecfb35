/*
 * Base for the duplicate statistics of one path node. It holds the total bytes, the instance count
 * and the node. Subclasses define how a group is reported, merged, compared for similarity and
 * copied. Split is optional: splitAll replaces each group that splits with its parts, in place in
 * the list order. accumulate sums only the totals, so each subclass merges its own samples after
 * calling it.
 */
package com.beltarex.duplicates;

import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.Report;
import com.beltarex.collect.PathNode;
import com.beltarex.license.AnalysisConfig;
import com.beltarex.license.MarkupFormatter;
import com.beltarex.license.SimilarityCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * BeltaRex data on duplicates.
 */
public abstract class DupStats {
    /** Total size of duplicates in this group. */
    protected long bytes;

    /**
     * Number of registered instances. Subclasses increment it together with bytes.
     */
    protected int count;

    /**
     * Path node of the group. Reports divide count by its ref count to get percentages, and
     * getPathId reads its identity.
     */
    public PathNode node;

    private int cachedPathId;

    DupStats(PathNode node) {
        this.node = node;
    }

    public final long getBytes() {
        return bytes;
    }

    public long getSize() {
        return bytes;
    }

    /**
     * A group counts as live when its node's identity is positive. ContainerStats.split does not
     * split live groups.
     */
    public final boolean isLive() {
        return getPathId() > 0;
    }

    public final int getPathId() {
        // Zero also means "not read yet", so a node whose identity is 0 is asked again on every
        // call.
        if (cachedPathId == 0) {
            this.cachedPathId = node.getIdentity();
        }
        return cachedPathId;
    }

    public abstract Report report(AnalysisConfig aConfig, List path, HeapAnalysis analysis, MarkupFormatter mf);

    public abstract boolean isSummable();

    public abstract void mergeWith(DupStats other);

    protected final void accumulate(DupStats other) {
        this.bytes += other.bytes;
        this.count += other.count;
    }

    public abstract int similarity(DupStats other, HeapAnalysis analysis, SimilarityCache cache);

    /**
     * By default a group does not split. A null result tells splitAll to keep the group as it is.
     */
    public List split(HeapAnalysis theAnalysis) {
        return null;
    }

    public abstract DupStats copy();

    /**
     * Example: for [a, b, c], where only b splits into [b1, b2], the result is [a, b1, b2, c]. If
     * no group splits, the same list object is returned.
     */
    public static List splitAll(List values, HeapAnalysis analysis) {
        List result = null;
        for (int collIdx = 0; collIdx < values.size(); collIdx++) {
            DupStats c = (DupStats) values.get(collIdx);
            List clusterSplits = c.split(analysis);
            if (null != clusterSplits) {
                if (result == null) {
                    // The result list is created only at the first split. At that point the groups
                    // before it, which did not split, are copied in to keep the order.
                    result = new ArrayList((int) (1.1 * values.size()));
                    for (int i = 0; i < collIdx; i++) {
                        result.add(values.get(i));
                    }
                }
                for (Iterator cit = clusterSplits.iterator(); cit.hasNext(); ) {
                    result.add(cit.next());
                }
            } else {
                // Before any split there is no new list, so unsplit groups need no copying.
                if (result != null) {
                    result.add(c);
                }
            }
        }
        return result != null ? result : values;
    }

}
