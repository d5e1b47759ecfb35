package com.beltarex.heap;

import com.beltarex.license.MarkupFormatter;

/**
 * Represents an instance of a Java primitive data type.
 */
public abstract class BasicValue extends HeapValue {
    /**
     * Uses the plain formatter and no type name, so a primitive prints as just its value text.
     */
    @Override
    public String toString() {
        return format(MarkupFormatter.plain(), false);
    }
}
