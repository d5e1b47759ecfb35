package com.beltarex.util;

import java.util.Arrays;

/** Compares array contents read in chunks. */
public final class ArrayCompare {
    private ArrayCompare() {
    }

    /**
     * Arrays.deepEquals compares the chunk arrays by content, so two distinct chunk arrays with
     * the same bytes are equal; a null chunk matches only a null chunk.
     */
    public static boolean chunksEqual(byte[][] a, byte[][] b) {
        return Arrays.deepEquals(a, b);
    }
}
