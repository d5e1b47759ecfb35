/*
 * Maps an int object id to an untyped value that callers cast.
 */
package com.beltarex.collect;

@FunctionalInterface
public interface ValueReader {
    Object read(int objectId);
}
