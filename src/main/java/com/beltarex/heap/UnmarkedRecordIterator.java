package com.beltarex.heap;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class UnmarkedRecordIterator implements Iterator {
	private final ReferenceCursor forward;
	private final ReferenceCursor backward;
	private ReferenceCursor current;
	private int index;
	private boolean pending; // index is an unmarked record not yet returned by next()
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
		if (pending) return true;
		while (true) {
			if (!current.hasRemaining() && current == forward) {
				current = backward;
			}

			if (!current.hasRemaining()) return false;

			index = current.advance();
			if (!heap.isMarked(index)) return pending = true;
		}
	}

	@Override
	public final Object next() {
		if (!hasNext()) throw new NoSuchElementException();
		pending = false;
		return heap.getRecord(index);
	}
}
