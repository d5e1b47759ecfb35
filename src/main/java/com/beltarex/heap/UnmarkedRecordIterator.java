package com.beltarex.heap;

import java.util.Iterator;

final class UnmarkedRecordIterator implements Iterator {
	private final ReferenceCursor forward;
	private final ReferenceCursor backward;
	private ReferenceCursor current;
	private int index;
	private HeapIndex heap;

	UnmarkedRecordIterator(HeapIndex h) {
		super();
		this.heap = h;
		this.forward = new ReferenceCursor(this.heap, false);
		this.backward = new ReferenceCursor(this.heap, true);
		this.current = forward;
	}

	@Override
	public final boolean hasNext() {
		while (true) {
			if (!current.hasRemaining() && current == forward) {
				current = backward;
			}

			if (!current.hasRemaining()) return false;

			index = current.advance();
			if (!heap.isMarked(index)) return true;
		}
	}

	@Override
	public final Object next() {
		return heap.getRecord(index);
	}
}
