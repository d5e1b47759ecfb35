/*
 * Holds a four-byte float field value and formats it through the formatter.
 */
package com.beltarex.heap;

import com.beltarex.license.MarkupFormatter;

public final class FloatValue extends BasicValue {
	private float value;

	public FloatValue(float value) {
		super();
		this.value = value;
	}

	@Override
	public final long getSize() {
		return 4L;
	}

	@Override
	public final String format(MarkupFormatter formatter, boolean typeName) {
		// Float.MIN_VALUE is the smallest positive float, so only it and MAX_VALUE get names.
		String valueText = value == Float.MIN_VALUE ? "MIN_VALUE" : value == Float.MAX_VALUE ? "MAX_VALUE" : Float.toString(value);
		return formatter.stringRef(valueText);
	}
}
