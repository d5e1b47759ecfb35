package com.beltarex.traversal;

import com.beltarex.heap.HeapRecord;
import java.util.function.Consumer;

/** Walkers operating on top of an Object filter */
public interface FilteringWalker extends Walkable {
    @Override
    default boolean isPairBased() {
        return false;
    }

    @Override
    default boolean isObjectBased() {
        return true;
    }

    /**
     * Each element is passed to filter, and a false result ends the walk. visit also receives
     * internal records such as the table.
     */
    void walk(ObjectPredicate filter, Consumer<HeapRecord> visit);
}
