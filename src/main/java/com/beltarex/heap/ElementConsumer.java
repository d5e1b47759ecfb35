/*
 * Callback that receives each element's position in an array together with the raw id read at that
 * position.
 */
package com.beltarex.heap;

@FunctionalInterface
interface ElementConsumer {
    void accept(int index, long id);
}
