package com.beltarex.heap;

import java.util.Iterator;

final class RecordIterator implements Iterator {
	private final ReferenceCursor forward;
	private final ReferenceCursor backward;
	private ReferenceCursor current;
	private HeapIndex heap;

	RecordIterator(HeapIndex h) {
		super();
		this.heap = h;
		this.forward = new ReferenceCursor(this.heap, false);
		this.backward = new ReferenceCursor(this.heap, true);
		this.current = forward;
	}

	@Override
	public final boolean hasNext() {
		if (!current.hasRemaining() && current == forward) {
			current = backward;
		}

		return current.hasRemaining();
	}

	@Override
	public final Object next() {
		return heap.getRecord(current.advance());
	}
}
