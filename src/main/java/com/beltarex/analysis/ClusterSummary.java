package com.beltarex.analysis;

import java.util.List;

/** Totals of one kind of duplicates, with its types (Allocation) and its values (DecayCounter). */
public final class ClusterSummary {
    public final int total;
    public final int unique;
    public final long overhead;
    public final List classes;
    public final List duplicates;

    public ClusterSummary(int total, int unique, long overhead, List classes, List duplicates) {
        this.total = total;
        this.unique = unique;
        this.overhead = overhead;
        this.classes = classes;
        this.duplicates = duplicates;
    }

    /**
     * One entry per duplicated value, so this counts distinct values, not copies.
     */
    public final int duplicateValues() {
        return duplicates.size();
    }
}
