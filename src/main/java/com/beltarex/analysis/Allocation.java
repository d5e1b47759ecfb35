package com.beltarex.analysis;

import com.beltarex.heap.ClassInfo;

/** Duplicates of one type: unique values, wasted bytes and all objects of the type. */
public final class Allocation {
    public final ClassInfo type;
    public int count;
    public long bytes;
    public int size;

    public Allocation(ClassInfo type, int count, long bytes) {
        this.type = type;
        this.count = count;
        this.bytes = bytes;
        // size is the type's instance count at construction time; counts added to its stats later
        // are not reflected here.
        this.size = type.getStats().count;
    }
}
