/*
 * Walks every record of a HeapIndex, instances first and then arrays, each index turned into a
 * record by getRecord.
 */
package com.beltarex.heap;

import java.util.Iterator;

final class RecordIterator implements Iterator {
	private final ReferenceCursor instances;
	private final ReferenceCursor arrays;
	private ReferenceCursor current;
	private HeapIndex heap;

	RecordIterator(HeapIndex h) {
		super();
		this.heap = h;
		this.instances = new ReferenceCursor(this.heap, false);
		this.arrays = new ReferenceCursor(this.heap, true);
		this.current = instances;
	}

	@Override
	public final boolean hasNext() {
		// The switch to arrays happens only here, so hasNext must be called before each next.
		if (!current.hasRemaining() && current == instances) {
			current = arrays;
		}

		return current.hasRemaining();
	}

	@Override
	public final Object next() {
		return heap.getRecord(current.advance());
	}
}
