package com.beltarex.license;

/** Holds what a similarity check computed for the other group, for one comparison partner. */
public final class SimilarityCache {
    /**
     * Starts null, and is public and mutable with no locking around it.
     */
    public Object cachedHistogram;
}
