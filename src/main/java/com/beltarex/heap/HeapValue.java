package com.beltarex.heap;

import com.beltarex.license.MarkupFormatter;

/**
 * Represents an instance of a Java primitive data type or {@code java.lang.Object}.
 */
public abstract class HeapValue {
    /**
     * Shallow size in bytes.
     */
    public abstract long getSize();

    /**
     * When typeName is set, the class name is prefixed where the value has one; primitive values
     * ignore it.
     */
    public abstract String format(MarkupFormatter formatter, boolean typeName);
}
