package com.beltarex.license;

/** A pair of values shown together in the report. */
public final class ReportNode {
    public final Object first;
    public final Object second;

    /**
     * Either value may be null; nothing here checks them.
     */
    public ReportNode(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
