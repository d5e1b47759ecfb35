/*
 * Counts from 1 to the size of one HeapIndex table, giving each count as a record index, with the
 * sign bit set for the array table.
 */
package com.beltarex.heap;

public final class ReferenceCursor implements Cursor {
	private boolean large;
	private int stride;
	private int end;
	private int position;
	private HeapIndex heap;

	ReferenceCursor(HeapIndex heap, boolean large) {
		super();
		this.heap = heap;
		this.large = large;
		this.stride = large ? 4 : 3;
		this.end = large ? heap.largeCount : heap.smallCount;
	}

	@Override
	public final boolean hasRemaining() {
		return position < end;
	}

	@Override
	public final int advance() {
		int next = ++position;
		return large ? next | Integer.MIN_VALUE : next;
	}
}
