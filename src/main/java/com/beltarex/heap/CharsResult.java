/*
 * Mutable pair of decoded chars and the array record they came from.
 */
package com.beltarex.heap;

public final class CharsResult {
	public char[] chars;
	public PrimitiveArrayRecord array;

	CharsResult(char[] chars, PrimitiveArrayRecord array) {
		super();
		this.chars = chars;
		this.array = array;
	}
}
