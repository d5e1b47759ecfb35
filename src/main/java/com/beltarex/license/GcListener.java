package com.beltarex.license;

/** Told by {@link GcMonitor} when the JVM spends too much time in GC. */
public interface GcListener {

    /**
     * Called on the monitor's own thread, on every check while the share stays high.
     */
    void onGcActivity(GcActivity activity);
}
