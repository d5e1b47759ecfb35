package com.beltarex.scan;

import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.license.ProblemSink;

/**
 * Top-level scanner driver: runs the two scan phases over the heap and exposes
 * a single {@code int} progress percentage query.
 */
public final class HeapAnalyzer {
    private final HeapSnapshot snapshot;
    private final ProblemSink config;
    private volatile ScanState phaseOne;
    private volatile HeapScanner phaseTwo;
    /**
     * 0 before analyze, 1 while ScanState runs, 2 from HeapScanner on. Read from other threads by
     * getProgress, hence volatile.
     */
    private volatile int phase;

    /**
     * Creates a new analyzer.
     *
     * @param snapshot the loaded heap dump
     * @param config   the problem-classification parameters
     */
    public HeapAnalyzer(final HeapSnapshot snapshot, final ProblemSink config) {
        this.snapshot = snapshot;
        this.config = config;
    }

    /**
     * Runs detection over the heap.
     *
     * @return the detection results (never {@code null})
     */
    public final HeapAnalysis analyze() {
        final HeapAnalysis context = new HeapAnalysis(this.snapshot, this.config.jvmFlags);

        this.phase = 1;
        this.phaseOne = new ScanState(this.snapshot, context, this.config);
        this.phaseOne.run();
        this.phase = 2;
        // Dropping the reference lets phase one's state be collected during phase two. getProgress
        // tolerates the null.
        this.phaseOne = null;
        this.phaseTwo = new HeapScanner(this.snapshot, context, this.config);
        this.phaseTwo.scan();
        new ResultCollector(context).collect();

        return context;
    }

    /**
     * {@return the scan progress as a percentage}
     */
    public final int getProgress() {
        synchronized (this) {
            final int phase = this.phase;

            switch (phase) {
                case 0:
                    return 0;

                case 1: {
                    final ScanState state = this.phaseOne;

                    if (state == null) {
                        return 0;
                    }

                    return state.getProgress() / 3;
                }

                case 2: {
                    final HeapScanner scanner = this.phaseTwo;

                    return 33 + ((scanner == null) ? 0 : ((scanner.getProgress() << 1) / 3));
                }

                default:
                    // Any phase value other than 0, 1 or 2 is an error.
                    throw new RuntimeException("Unknown phase " + phase);
            }
        }
    }
}
