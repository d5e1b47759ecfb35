/*
 * Checks that a started ProgressReporter polls getProgress and writes each value to standard error
 * as a percentage preceded by a carriage return, and that finish ends the line and stops its
 * thread. Standard error is swapped for an in-memory buffer for the test and restored in the
 * finally block, so the exact output can be compared.
 */
package com.beltarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class ProgressReporterTest {

    @Test
    void printsPercentagesWhileRunningAndStopsAtFinish() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on, so each printed value reaches the buffer at once and the polling loop
        // below can see it.
        System.setErr(new PrintStream(captured, true));
        try {
            AtomicInteger progress = new AtomicInteger();
            ProgressReporter monitor = new ProgressReporter() {
                @Override
                public int getProgress() {
                    // Each poll adds 10, so the first two calls report 10 and 20.
                    return progress.addAndGet(10);
                }
            };
            monitor.start();
            long end = System.currentTimeMillis() + 10000;
            // Waits up to ten seconds, checking every 20 ms, for the second value. The
            // exact-output assertion holds only 10% and 20%, so finish must stop the reporter
            // before it prints a third value.
            while (!captured.toString().contains("20%") && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            monitor.finish();
            // After finish, the output ends with a carriage return and then the platform line
            // separator.
            assertEquals("\r10%\r20%\r" + System.lineSeparator(), captured.toString());
            assertFalse(monitor.isAlive());
        } finally {
            System.setErr(err);
        }
    }
}
