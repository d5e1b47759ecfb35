/*
 * Forward-only source of record indexes; call hasRemaining before each advance.
 */
package com.beltarex.heap;

public interface Cursor {
	boolean hasRemaining();

	int advance();
}
