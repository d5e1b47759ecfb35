/*
 * Holds a two-byte short field value and formats it through the formatter.
 */
package com.beltarex.heap;

import com.beltarex.license.MarkupFormatter;

public final class ShortValue extends BasicValue {
	private short value;

	public ShortValue(short value) {
		super();
		this.value = value;
	}

	@Override
	public final long getSize() {
		return 2L;
	}

	@Override
	public final String format(MarkupFormatter formatter, boolean typeName) {
		// Both extremes print by name, e.g. -32768 as MIN_VALUE and 32767 as MAX_VALUE.
		String valueText = value == Short.MIN_VALUE ? "MIN_VALUE" : value == Short.MAX_VALUE ? "MAX_VALUE" : Short.toString(value);
		return formatter.stringRef(valueText);
	}
}
