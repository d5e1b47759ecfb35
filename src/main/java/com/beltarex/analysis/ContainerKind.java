package com.beltarex.analysis;

/**
 * Container categories; ClusterStats selects ArrayHeapObjects by exact match on this value.
 */
public enum ContainerKind {
    COLL,
    OBJ_ARRAY,
    PRIM_ARRAY;

    // Define container categories for analysis logic
}
