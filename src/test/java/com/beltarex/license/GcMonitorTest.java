/*
 * Checks that a started GcMonitor calls its listener only after the share of time spent in GC
 * rises above its threshold. Its listener completes a future, which the test reads for the
 * reported percentage, and the finally block interrupts the monitor thread.
 */
package com.beltarex.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class GcMonitorTest {

    @Test
    void callsListenerOnceShareOfTimeInGcIsOverThreshold() throws Exception {
        CompletableFuture<GcActivity> heavy = new CompletableFuture<>();
        GcMonitor monitor = new GcMonitor(200, 1, 0, heavy::complete);
        monitor.start();
        try {
            // For 700 ms the JVM is left idle, and the listener must not fire.
            Thread.sleep(700);
            assertFalse(heavy.isDone(), "called while the JVM was idle");
            long end = System.currentTimeMillis() + 20000;
            // Forces GC repeatedly, for up to 20 seconds, until the listener fires.
            while (!heavy.isDone() && System.currentTimeMillis() < end) {
                System.gc();
            }
            int percent = heavy.get(1, TimeUnit.SECONDS).percentInGc();
            assertTrue(percent > 50, percent + "% of time in GC");
        } finally {
            // The monitor runs on its own thread, stopped by interrupt.
            monitor.interrupt();
        }
    }
}
