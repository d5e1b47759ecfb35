package com.beltarex.analysis;

/** The list that stands for a group of duplicates, and whether this copy is a further one. */
public final class Assignment {
    public final int index;
    /**
     * In CachedDecay this is false for the first call only, true for every later copy.
     */
    public final boolean hasRemaining;

    public Assignment(int index, boolean hasRemaining) {
        this.index = index;
        this.hasRemaining = hasRemaining;
    }
}
