/*
 * Mutable per-class accumulator shared across analysis passes. It holds counts and sizes for the
 * class's objects, plus slots that specific checks fill in, such as boxed-number waste and
 * humongous-object totals.
 */
package com.beltarex.analysis;

import com.beltarex.heap.ClassInfo;
import java.util.concurrent.atomic.AtomicLong;

public class HeapObject {
    public final ClassInfo classInfo;
    public int count;
    public long totalLength;
    public long shallowSize;
    public long savings;

    // Initialize with class metadata
    public HeapObject(ClassInfo classInfo) {
        this.classInfo = classInfo;
    }

    /**
     * AtomicLong lets several threads add to this total without a lock.
     */
    public AtomicLong implInclusiveSize = new AtomicLong(0L);
    public long retainedSize;
    /**
     * Each live and garbage counter comes as four count slots paired with four size slots.
     */
    public int[] liveCounts = new int[4];
    public long[] liveSizes = new long[4];
    public int[] garbageCounts = new int[4];
    public long[] garbageSizes = new long[4];

    public long wastedBytes;
    public int dupSlot = -1;
    public int reportLevel = 0;
    public int humongousCount;
    public long humongousSize;
    public long humongousOverhead;
}
