/*
 * Receives GC activity events and prints a heap-size warning to stderr, throttled to at most one
 * warning per interval. The maximum heap is formatted once in the constructor, because it stays
 * fixed while the JVM runs.
 */
package com.beltarex;

import com.beltarex.license.GcActivity;
import com.beltarex.license.GcListener;

/**
 * Logs a warning about heavy GC activity, suggesting to restart the
 * tool with a bigger heap
 */
public final class GcWarningListener implements GcListener {
  private final long intervalMillis;
  private final String maxHeapText;
  /**
   * Starting at 0 lets the first event pass the check, since the current time minus 0 exceeds any
   * interval in use.
   */
  private long lastWarningTime = 0;

  GcWarningListener(final long intervalMillis) {
    this.intervalMillis = intervalMillis;
    maxHeapText = String.format("%.1f GB",
        Runtime.getRuntime().maxMemory() / 1024.0 / 1024 / 1024);
  }

  @Override
  public void onGcActivity(final GcActivity activity) {
    // Avoid flooding the log
    long now = System.currentTimeMillis();
    // With an interval of 30000 ms, events arriving 10 s apart produce a warning only on every
    // third event.
    if (now - lastWarningTime >= intervalMillis) {
      lastWarningTime = now;
      System.err.println("WARNING: the JVM running BeltaRex experiences heavy GC activity!\n" +
          "Currently spending " + activity.percentInGc() +
          "% of time in GC.\n" +
          "Maximum heap size is currently set to " + maxHeapText + '\n' +
          "You may need to restart BeltaRex with a bigger heap using -J-Xmx flag.");
    }
  }
}
