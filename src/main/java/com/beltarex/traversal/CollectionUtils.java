/*
 * Returns the table array of a HashSetWalker; any other walker, or null, yields null.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ObjectArrayRecord;

/**
 * Utility methods for collection operations.
 */
public final class CollectionUtils {

    public static ObjectArrayRecord asObjectArray(Walkable c) {
        if (!(c instanceof HashSetWalker)) return null;
        return ((HashSetWalker)c).getTable();
    }
}
