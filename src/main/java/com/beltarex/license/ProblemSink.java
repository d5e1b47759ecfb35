/*
 * Holds one run's settings as mutable public fields with defaults. It also keeps a list of extra
 * class names, built from comma-separated arguments, and turns the threshold percent into bytes.
 */
package com.beltarex.license;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings of one run, set from the command line. */
public final class ProblemSink {

    public final String version;
    public boolean fileSizeCheck;
    public int hprofPointerSize;
    public long fileCacheSize;
    public int pageSizeBits;
    public String jvmFlags;
    public double thresholdPercent = 0.1;
    public int listLimit = 5;
    public double trailingZeroPercent = 25;
    public double zeroHighPercent = 70;
    public double sparsePercent = 70;
    public int partitionCount;
    private final List<String> userClasses = new ArrayList<>();

    public ProblemSink(String version, boolean fileSizeCheck) {
        this.version = version;
        this.fileSizeCheck = fileSizeCheck;
    }

    /**
     * Each call appends; the text is split on commas only, so spaces stay in the names and
     * repeated names are kept.
     */
    public void addExtraClasses(String classNames) {
        userClasses.addAll(Arrays.asList(classNames.split(",")));
    }

    public String[] getUserClasses() {
        // Null rather than an empty array when no classes were added.
        return userClasses.isEmpty() ? null : userClasses.toArray(new String[0]);
    }

    public long thresholdFor(long overhead) {
        // Truncates toward zero: an overhead of 1,000,000 bytes at the default 0.1 percent gives
        // 1000.
        return (long) (overhead * thresholdPercent / 100);
    }
}
