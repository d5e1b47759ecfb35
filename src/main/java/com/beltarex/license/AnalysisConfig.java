package com.beltarex.license;

/** The heap total that sizes are compared with, and the smallest size reported. */
public final class AnalysisConfig {
    public final long overhead;
    /**
     * ProblemSink.thresholdFor derives such a threshold as a percentage of an overhead.
     */
    public final long threshold;

    public AnalysisConfig(long overhead, long threshold) {
        this.overhead = overhead;
        this.threshold = threshold;
    }
}
