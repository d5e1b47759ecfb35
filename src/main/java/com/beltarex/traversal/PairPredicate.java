package com.beltarex.traversal;

/** Used for walking across collections. Walking stops when a pair is rejected for walking. */
@FunctionalInterface
public interface PairPredicate {
    /**
     * Either argument may be null, but the walkers shown never pass null for both.
     */
    boolean accept(Object key, Object value);
}
