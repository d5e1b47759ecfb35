/*
 * Holds one byte value counted as one byte. When formatted, the two extremes print by name, so 127
 * becomes MAX_VALUE and -128 becomes MIN_VALUE.
 */
package com.beltarex.heap;

import com.beltarex.license.MarkupFormatter;

public final class ByteValue extends BasicValue {
    public final byte value;

    public ByteValue(final byte value) {
        this.value = value;
    }

    @Override
    public final long getSize() {
        return 1L;
    }

    @Override
    public final String format(final MarkupFormatter formatter, final boolean typeName) {
        return formatter.stringRef(value == Byte.MIN_VALUE ? "MIN_VALUE" :
                ((value == Byte.MAX_VALUE) ? "MAX_VALUE" : Byte.toString(value)));
    }
}
