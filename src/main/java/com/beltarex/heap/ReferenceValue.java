package com.beltarex.heap;

/**
 * A heap value that refers to an object: a record of the dump, a class or an unresolved id.
 */
public abstract class ReferenceValue extends HeapValue {
    public abstract ClassInfo getClassInfo();

    /**
     * For a class, the id of its class object.
     */
    public abstract long getId();
}
