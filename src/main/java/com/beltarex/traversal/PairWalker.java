package com.beltarex.traversal;

import com.beltarex.heap.HeapRecord;
import java.util.function.Consumer;

/** Walkers operating on top of a Pair filter */
public interface PairWalker extends Walkable {
    @Override
    default boolean isPairBased() {
        return true;
    }

    @Override
    default boolean isObjectBased() {
        return false;
    }

    /**
     * filter receives each pair that is not null:null, and a false result stops the walk.
     */
    void walk(PairPredicate filter, Consumer<HeapRecord> visit);
}
