/*
 * Holds an eight-byte long field value and formats it through the formatter.
 */
package com.beltarex.heap;

import com.beltarex.license.MarkupFormatter;

public final class LongValue extends BasicValue {
	public final long value;

	public LongValue(long value) {
		super();
		this.value = value;
	}

	@Override
	public final long getSize() {
		return 8L;
	}

	@Override
	public final String format(MarkupFormatter formatter, boolean typeName) {
		// Both extremes print by name, so -9223372036854775808 shows as MIN_VALUE; other values in
		// decimal.
		String valueText = value == Long.MIN_VALUE ? "MIN_VALUE" : value == Long.MAX_VALUE ? "MAX_VALUE" : Long.toString(value);
		return formatter.stringRef(valueText);
	}
}
