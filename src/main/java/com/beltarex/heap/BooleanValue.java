/*
 * Wraps one boolean read from a heap dump, counted as one byte, and formats it as "true" or
 * "false" through the formatter's string markup.
 */
package com.beltarex.heap;

import com.beltarex.license.MarkupFormatter;

public final class BooleanValue extends BasicValue {
    public final boolean value;

    public BooleanValue(final boolean value) {
        this.value = value;
    }

    @Override
    public final long getSize() {
        return 1L;
    }

    @Override
    @SuppressWarnings("BooleanParameter")
    public final String format(final MarkupFormatter formatter, final boolean typeName) {
        return formatter.stringRef(Boolean.toString(value));
    }
}
