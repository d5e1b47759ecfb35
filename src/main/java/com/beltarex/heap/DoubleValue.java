/*
 * Holds one double value counted as eight bytes. The value is formatted as a decimal number,
 * except that the two exact constants are printed by name.
 */
package com.beltarex.heap;

import com.beltarex.license.MarkupFormatter;

/**
 * Represents a value of type {@code double}.
 */
public final class DoubleValue extends BasicValue {
    private double value;

    public DoubleValue(final double value) {
        this.value = value;
    }

    @Override
    public final long getSize() {
        return 8L;
    }

    @Override
    public final String format(final MarkupFormatter formatter, final boolean typeName) {
        // Double.MIN_VALUE is the smallest positive double, not the most negative one, so
        // -Double.MAX_VALUE still prints as a plain number.
        return formatter.stringRef(value == Double.MIN_VALUE ? "MIN_VALUE" :
                ((value == Double.MAX_VALUE) ? "MAX_VALUE" : Double.toString(value)));
    }
}
