package com.beltarex.analysis;

import com.beltarex.heap.InstanceRecord;

/** A duplicated array that remembers the first list found on it. */
public class CachedDecay extends DecayCounter {
    private int cached;

    public CachedDecay(int index, int count, long bytes, int uniqueId) {
        super(index, count, bytes, uniqueId);
    }

    public final Assignment assignIndex(InstanceRecord list) {
        // 0 means no list is remembered yet. A list whose flagIndex is 0 is not remembered, so the
        // next call again sees none.
        if (cached == 0) {
            cached = list.flagIndex;
            return new Assignment(cached, false);
        }
        return new Assignment(cached, true);
    }
}
