/*
 * Yields only records whose mark bit is clear, instances first and then arrays. hasNext looks
 * ahead to the next unmarked index and keeps it until next returns it, so repeated hasNext calls
 * skip nothing.
 */
package com.beltarex.heap;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class UnmarkedRecordIterator implements Iterator {
	private final ReferenceCursor instances;
	private final ReferenceCursor arrays;
	private ReferenceCursor current;
	private int index;
	private boolean pending; // index is an unmarked record not yet returned by next()
	private HeapIndex heap;

	UnmarkedRecordIterator(HeapIndex h) {
		super();
		this.heap = h;
		this.instances = new ReferenceCursor(this.heap, false);
		this.arrays = new ReferenceCursor(this.heap, true);
		this.current = instances;
	}

	@Override
	public final boolean hasNext() {
		if (pending) return true;
		while (true) {
			if (!current.hasRemaining() && current == instances) {
				current = arrays;
			}

			if (!current.hasRemaining()) return false;

			index = current.advance();
			if (!heap.isMarked(index)) return pending = true;
		}
	}

	@Override
	public final Object next() {
		// Calling hasNext here lets next work without a prior hasNext and throw once both cursors
		// run out.
		if (!hasNext()) throw new NoSuchElementException();
		pending = false;
		return heap.getRecord(index);
	}
}
