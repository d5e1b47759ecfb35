package com.beltarex.traversal;

/** Used for walking across collections. Walking stops when a value is rejected for walking. */
@FunctionalInterface
public interface ObjectPredicate {
    /**
     * true continues the walk; false ends it at once.
     */
    boolean accept(Object value);
}
