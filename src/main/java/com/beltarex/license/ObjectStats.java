package com.beltarex.license;

/** Sizes, counts and their share of the used heap, as the report prints them. */
public final class ObjectStats {
    private final long usedHeap;
    private final String lessThan;

    public ObjectStats(long usedHeap, String lessThan) {
        this.usedHeap = usedHeap;
        this.lessThan = lessThan;
    }

    public double percentOf(long bytes) {
        return bytes * 100.0 / usedHeap;
    }

    /** e.g. "12.3%", or "&lt;0.1%" for a share that rounds to zero. */
    public String percentOfUsed(long bytes) {
        double percent = percentOf(bytes);
        // E.g. 100 bytes of a 1 GB heap is under 0.05% and shows as "<0.1%"; 0 bytes shows "0.0%".
        return bytes > 0 && percent < 0.05 ? lessThan + "0.1%" : String.format("%.1f%%", percent);
    }

    /** Kilobytes, or bytes below one kilobyte; the report's table sorter reads the "Kb". */
    public static String formatSize(long bytes) {
        // Kilobytes are rounded down: 1023 gives "1023b", 1536 gives "1Kb".
        return bytes < 1024 ? bytes + "b" : String.format("%,dKb", bytes >> 10);
    }

    public String formatBytes(long bytes) {
        return formatSize(bytes) + " (" + percentOfUsed(bytes) + ")";
    }

    public String formatCount(long count) {
        return String.format("%,d", count);
    }
}
