package com.beltarex.license;

/** The share of wall time the JVM spent in GC over the monitor's window. */
public final class GcActivity {

    private final int percentInGc;

    GcActivity(int percentInGc) {
        this.percentInGc = percentInGc;
    }

    /**
     * An integer percent, over 50 whenever GcMonitor reports it.
     */
    public int percentInGc() {
        return percentInGc;
    }
}
