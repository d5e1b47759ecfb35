/*
 * Holds a four-byte int field value and formats it through the formatter.
 */
package com.beltarex.heap;

import com.beltarex.license.MarkupFormatter;

public final class IntValue extends BasicValue {
	public final int value;

	public IntValue(int value) {
		super();
		this.value = value;
	}

	@Override
	public final long getSize() {
		return 4L;
	}

	@Override
	public final String format(MarkupFormatter formatter, boolean typeName) {
		// The two extremes print by name, e.g. 2147483647 as MAX_VALUE; other values in decimal.
		String valueText = value == Integer.MIN_VALUE ? "MIN_VALUE" : value == Integer.MAX_VALUE ? "MAX_VALUE" : Integer.toString(value);
		return formatter.stringRef(valueText);
	}
}
