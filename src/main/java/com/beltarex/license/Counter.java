package com.beltarex.license;

/** A mutable count, usable from lambdas. */
public final class Counter {
    /**
     * Public and mutable so a lambda can change it where a local variable can't.
     */
    public int count;

    public Counter() {
    }

    public Counter(int count) {
        this.count = count;
    }
}
