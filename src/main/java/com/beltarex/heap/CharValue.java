/*
 * Holds one char value counted as two bytes, and formats it as the character itself rather than
 * its numeric code, so 65 prints as A.
 */
package com.beltarex.heap;

import com.beltarex.license.MarkupFormatter;

public final class CharValue extends BasicValue {
    private char value;

    public CharValue(final char value) {
        this.value = value;
    }

    @Override
    public final long getSize() {
        return 2L;
    }

    @Override
    public final String format(final MarkupFormatter formatter, final boolean typeName) {
        return formatter.stringRef(Character.toString(value));
    }
}
