package com.beltarex.analysis;

import com.beltarex.collect.Sampler;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapRecord;

/** Containers of one type in one bad shape: count, total size and a sample of their ids. */
public class HeapTrace {
    public final ClassInfo site;
    public final ShapeKind mode;
    public int count;
    public long totalSize;
    /**
     * 20 sample slots. An id of 0 marks an empty slot, which is why merge skips zeros.
     */
    private final int[] sampleIds = new int[20];

    public HeapTrace(ClassInfo site, ShapeKind mode) {
        this.site = site;
        this.mode = mode;
    }

    /**
     * Starts empty and takes all of s through merge, including its samples.
     */
    public HeapTrace(HeapTrace s) {
        this(s.site, s.mode);
        merge(s);
    }

    public final void addSample(HeapRecord o, long size) {
        if (Sampler.shouldSample(count)) {
            // Slot count % 20, so a later sample replaces the one 20 positions earlier.
            sampleIds[count % 20] = o.flagIndex;
        }
        count++;
        totalSize += size;
    }

    // The other's sampled objects are counted in after ours, so they may take sample slots
    public final void merge(HeapTrace s) {
        int added = 0;
        for (int id : s.sampleIds) {
            if (id != 0) {
                if (Sampler.shouldSample(count)) {
                    sampleIds[count % 20] = id;
                }
                count++;
                added++;
            }
        }
        // Adds the other's objects that have no sample, so count ends as the sum of both. Example:
        // ours 5, other 30 with 20 samples gives added 20, then +10, for 35.
        count += s.count - added;
        totalSize += s.totalSize;
    }

    public final int[] samples() {
        return sampleIds;
    }
}
