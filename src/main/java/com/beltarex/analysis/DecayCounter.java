package com.beltarex.analysis;

/** One duplicated value: its copies and waste, handed out copy by copy during the scan. */
public class DecayCounter {
    public final int index;
    public final int uniqueId;
    public final long initialValue;
    public final int initialCount;
    private int count;
    private long value;

    public DecayCounter(int index, int count, long bytes, int uniqueId) {
        this.index = index;
        this.uniqueId = uniqueId;
        this.initialValue = bytes;
        this.initialCount = count;
        this.count = count;
        this.value = bytes;
    }

    /** The share of the waste for one more copy; the shares add up to the initial value. */
    public final long decay() {
        // Integer shares that still sum to the initial value: with value 10 and count 3, the
        // shares are 3, then 7 / 2 = 3, then 4. Once count is 0, a further call divides by zero
        // and throws ArithmeticException.
        long share = value / count;
        value -= share;
        count--;
        return share;
    }
}
