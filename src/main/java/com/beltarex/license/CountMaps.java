package com.beltarex.license;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

/** Helpers for id to count maps. */
public final class CountMaps {

    private CountMaps() {
    }

    /** Adds the counts of {@code from} into {@code into} and returns {@code into}. */
    public static Int2IntOpenHashMap merge(Int2IntOpenHashMap into, Int2IntOpenHashMap from) {
        // Counts under keys missing from into start from the map's default value.
        for (Int2IntMap.Entry e : from.int2IntEntrySet()) {
            into.addTo(e.getIntKey(), e.getIntValue());
        }
        return into;
    }
}
