/*
 * Runs as a daemon thread that wakes after each check interval and sums the collection time of
 * every GC bean. It keeps those samples for the last window in a queue and compares the GC time
 * gained across that window with the wall time it spans. Once the start delay is over, each check
 * whose share is above 50 percent calls the listener. It runs until the thread is interrupted.
 */
package com.beltarex.license;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayDeque;

/**
 * Every check interval, measures the share of time the JVM spent in GC over the last window and,
 * once the start delay is over, tells the listener when that share is over the threshold.
 */
public final class GcMonitor extends Thread {

    private static final int THRESHOLD_PERCENT = 50;

    private final int checkIntervalMillis;
    private final long windowMillis;
    private final long startDelayMillis;
    private final GcListener listener;

    public GcMonitor(int checkIntervalMillis, int warningWindowSeconds, int windowStartDelaySeconds, GcListener listener) {
        super("GC monitor");
        setDaemon(true);
        this.checkIntervalMillis = checkIntervalMillis;
        this.windowMillis = warningWindowSeconds * 1000L;
        this.startDelayMillis = windowStartDelaySeconds * 1000L;
        this.listener = listener;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        ArrayDeque<long[]> samples = new ArrayDeque<>(); // {time, total GC time}, oldest first
        samples.add(new long[]{start, gcMillis()});
        try {
            while (true) {
                Thread.sleep(checkIntervalMillis);
                long now = System.currentTimeMillis();
                // Drops samples older than the window but always keeps one, so there is a base to
                // measure from; with a 10 s window at now = 25000, samples taken before 15000 go.
                while (samples.size() > 1 && samples.peekFirst()[0] < now - windowMillis) {
                    samples.removeFirst();
                }
                long[] first = samples.peekFirst();
                long gc = gcMillis();
                samples.addLast(new long[]{now, gc});
                // GC time since the oldest kept sample as a percent of the wall time since it: 600
                // ms of GC over 1000 ms gives 60. The max keeps a zero interval from dividing by
                // zero.
                int percent = (int) (100 * (gc - first[1]) / Math.max(1, now - first[0]));
                // Nothing is reported before the start delay has passed since run began. After
                // that, the listener is called again on each check that stays over the threshold.
                if (now - start >= startDelayMillis && percent > THRESHOLD_PERCENT) {
                    listener.onGcActivity(new GcActivity(percent));
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    private static long gcMillis() {
        long total = 0;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            // getCollectionTime returns -1 for a collector that does not report its time, so
            // negative values add nothing.
            total += Math.max(0, bean.getCollectionTime());
        }
        return total;
    }
}
