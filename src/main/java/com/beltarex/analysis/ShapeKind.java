/*
 * Shape categories for wasteful arrays and collections; ArrayHeapObject and ClusterStats index
 * their per-kind arrays by ordinal.
 */
package com.beltarex.analysis;

public enum ShapeKind {
    EMPTY,
    LEN_ZERO,
    LEN_ONE,
    SINGLE_ELEM,
    SMALL,
    TRAIL_ZEROES,
    SPARSE,
    ZERO_HIGH_BITS,
    MANY_NULLS;

    // Returns user-facing label for each shape kind
    @Override
    public final String toString() {
        switch (this) {
            case SINGLE_ELEM:
                return "1-elem";
            case LEN_ZERO:
                return "0-length";
            case LEN_ONE:
                return "1-length";
            case TRAIL_ZEROES:
                return "trail-0s";
            case SPARSE:
                return "sparse";
            case ZERO_HIGH_BITS:
                return "hi-bits-0s";
            case MANY_NULLS:
                return "many nulls";
            default:
                // EMPTY and SMALL fall through here, giving empty and small; name() is unaffected
                // by this override.
                return this.name().toLowerCase();
        }
    }
}
