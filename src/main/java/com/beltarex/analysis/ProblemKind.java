/*
 * Lists the memory problem categories the analysis reports, each with the display label that
 * toString returns.
 */
package com.beltarex.analysis;

public enum ProblemKind {
    /**
     * Declaration order fixes the ordinals and the order of values(), so reordering constants
     * changes both.
     */
    HIGH_SELF_MEM("High self memory"),
    LONG_REF_CHAIN("Long reference chains"),
    DUP_STRINGS("Duplicate strings"),
    DUP_PRIMITIVE_ARRAYS("Duplicate primitive arrays"),
    DUP_OBJECT_ARRAYS("Duplicate object arrays"),
    DUP_ARRAY_BASED_LISTS("Duplicate array-based lists"),
    DUP_OTHER_OBJECTS("Duplicate objects"),
    BOXED_NUMBERS("Boxed numbers"),
    DIRECT_BBS("DirectByteBuffers"),
    BAD_COLLECTIONS("Problematic collections: small, empty, etc."),
    BAD_OBJ_ARRAYS("Problematic object arrays: empty, 0-length, etc."),
    BAD_PRIMITIVE_ARRAYS("Problematic primitive arrays: empty, 0-length, etc."),
    BAD_WEAK_HM("WeakHashMaps with references from values back to keys"),
    HUMONGOUS_OBJS("Objects >= 1MB, potentially treated as humongous by G1 GC");

    // Store display label for each problem kind
    private final String label;

    // Assign label during enum construction
    ProblemKind(String label) {
        this.label = label;
    }

    // Return the assigned label as string
    @Override
    public final String toString() {
        // name() still returns the constant name, so lookups by constant name are unaffected by
        // the label.
        return label;
    }
}
