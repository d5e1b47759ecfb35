package com.beltarex.license;

/** The outcome of the licence check: a permanent key (days = its day number) or a trial (days left). */
public final class LicenseStatus {

    public final boolean permanent;
    public final int days;
    /** False for an expired trial: then each run must be allowed by the licence server. */
    public final boolean runsAvailable;

    public LicenseStatus(boolean permanent, int days) {
        this.permanent = permanent;
        this.days = days;
        // A trial on its last day (days 0) still has runs; only negative days mean it has expired.
        this.runsAvailable = permanent || days >= 0;
    }
}
