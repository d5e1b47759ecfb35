package com.beltarex.analysis;

/** A duplicated string, with the number of backing arrays of its copies. */
public class IndexedDecay extends DecayCounter {
    public final int arrayCount;

    /**
     * Decay runs over objCount copies; arrCount is only stored.
     */
    public IndexedDecay(int index, int objCount, int arrCount, long wasted, int uniqueId) {
        super(index, objCount, wasted, uniqueId);
        this.arrayCount = arrCount;
    }
}
