/*
 * Holds the totals for duplicate strings in read-only fields that the constructor sets once.
 * duplicateValues works out how many distinct values were duplicated from the list size rather
 * than storing that number.
 */
package com.beltarex.analysis;

import java.util.List;

/** Totals of duplicate strings, with the duplicated values (IndexedDecay). */
public final class ProblemStats {
    public final int total;
    public final int unique;
    public final int count;
    public final long overhead;
    public final List duplicates;

    public ProblemStats(int total, int unique, int count, long overhead, List duplicates) {
        this.total = total;
        this.unique = unique;
        this.count = count;
        this.overhead = overhead;
        this.duplicates = duplicates;
    }

    /**
     * The count comes from the list, so it always matches the duplicates passed in.
     */
    public final int duplicateValues() {
        return duplicates.size();
    }
}
