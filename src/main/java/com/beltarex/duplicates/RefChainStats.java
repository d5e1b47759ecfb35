/*
 * Holds the length and byte size of one reference chain for reporting. It takes no part in
 * grouping: it is not summable, scores zero similarity, inherits the default of not splitting, and
 * throws on merge or copy.
 */
package com.beltarex.duplicates;

import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.Report;
import com.beltarex.collect.PathNode;
import com.beltarex.license.AnalysisConfig;
import com.beltarex.license.MarkupFormatter;
import com.beltarex.license.SimilarityCache;

import java.util.List;

/**
 * Reference chain length statistics.
 */
public final class RefChainStats extends DupStats {

    private final int chainLength;

    public RefChainStats(PathNode node, long bytes, int length) {
        super(node);
        // count is never set, so the report always shows a count of zero for these entries.
        this.chainLength = length;
        this.bytes = bytes;

    }

    /**
     * Returns the chain length instead of the bytes.
     */
    @Override
    public final long getSize() {
        // A caller that ranks by getSize orders these entries by chain length, while getBytes
        // still returns the byte total.
        return chainLength;
    }

    @Override
    public final Report report(AnalysisConfig aConfig, List path, HeapAnalysis analysis,
                               MarkupFormatter mf) {
        String stats = mf.formatSize(bytes) + ", ref chain length: " + chainLength;
        return new Report(this.bytes, this.count, stats, null, node, path, null);
    }

    @Override
    public final boolean isSummable() {
        return false;
    }

    @Override
    public final void mergeWith(DupStats other) {
        throw new RuntimeException("mergeWith operation is not supported");
    }

    @Override
    public final int similarity(DupStats other, HeapAnalysis analysis, SimilarityCache cache) {
        return 0;
    }

    @Override
    public final DupStats copy() {
        throw new RuntimeException("deepCloneForMerging() not supported in this class");
    }
}
