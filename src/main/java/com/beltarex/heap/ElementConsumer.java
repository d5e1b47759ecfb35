package com.beltarex.heap;

@FunctionalInterface
interface ElementConsumer {
    void accept(int element, long id);
}
