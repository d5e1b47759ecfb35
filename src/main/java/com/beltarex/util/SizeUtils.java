package com.beltarex.util;

/** Buffer size arithmetic. */
public final class SizeUtils {
    private SizeUtils() {
    }

    /** The power of two above size, which leaves a margin over the used part. */
    public static long roundUp(long size) {
        // The result is always strictly above size, so an exact power of two doubles: 614400
        // (600K) gives 1048576 (1M), and 1024 gives 2048. A size of 0 gives 0.
        return Long.highestOneBit(size) << 1;
    }

    /** log2 of a page count rounded up: the order of a chunk of that many pages. */
    public static int orderFor(int pages) {
        // pages 5 gives 32 - 29 = 3 (8 pages), and pages 4 gives 2. Zero and negative counts give
        // order 0.
        return pages <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(pages - 1);
    }
}
