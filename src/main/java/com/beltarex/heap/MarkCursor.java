package com.beltarex.heap;

/**
 * The indices of the records that are marked (or not marked), instances first, then arrays.
 */
final class MarkCursor implements Cursor {
	private final ReferenceCursor forward;
	private final ReferenceCursor backward;
	private ReferenceCursor current;
	private final HeapIndex heap;
	private final boolean marked;
	private int index;
	private boolean found;

	MarkCursor(HeapIndex heap, boolean marked) {
		this.heap = heap;
		this.marked = marked;
		this.forward = new ReferenceCursor(heap, false);
		this.backward = new ReferenceCursor(heap, true);
		this.current = forward;
	}

	@Override
	public final boolean hasRemaining() {
		while (!found) {
			if (!current.hasRemaining() && current == forward) {
				current = backward;
			}
			if (!current.hasRemaining()) return false;
			index = current.advance();
			found = heap.isMarked(index) == marked;
		}
		return true;
	}

	@Override
	public final int advance() {
		hasRemaining();
		found = false;
		return index;
	}
}
