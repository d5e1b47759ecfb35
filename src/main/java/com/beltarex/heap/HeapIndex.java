/*
 * Decodes record indexes from HeapIndexBuilder into records and keeps mark, visit and id bits in
 * the same int chunks. getRecord maps index 0 to null; otherwise the low 31 bits are a 1-based
 * position, with 349525 instance or 262144 array entries per chunk. Each entry's first int holds
 * address bits 0-31. The second holds address bits 32-38, an extra array flag at bit 7, generation
 * at bits 8-9 and the type index from bit 10. The third holds marked at bit 31, visited at bit 30
 * and a 30-bit id.
 */
package com.beltarex.heap;

/**
 * Packed table of heap records. Instances use 3 ints per entry, arrays 4 ints;
 * the sign bit of a record index selects the array table.
 */
public final class HeapIndex {
	final int smallCount;
	final int largeCount;
	/**
	 * Summed as longs so two large counts cannot overflow int.
	 */
	public final long totalCount;
	private final int[][] smallChunks;
	private final int[][] largeChunks;
	private final ClassInfo[] types;
	/**
	 * When false, tryMark and tryVisit always return true and isVisited returns false, without
	 * touching flags; isMarked still reads the bit.
	 */
	private boolean markingEnabled = true;

	HeapIndex(int[][] chunksSmall, int[][] chunksLarge, ClassInfo[] types, int countSmall, int countLarge) {
		super();
		this.smallChunks = chunksSmall;
		this.largeChunks = chunksLarge;
		this.types = types;
		this.smallCount = countSmall;
		this.largeCount = countLarge;
		this.totalCount = (long)countSmall + (long)countLarge;
	}

	public final HeapRecord getRecord(int index) {
		if (index == 0) return null;
		boolean largeEntry = (index & Integer.MIN_VALUE) != 0;
		int objectIndex = (index & Integer.MAX_VALUE) - 1;
		int[][] chunks = largeEntry ? largeChunks : smallChunks;
		// Example: index 0x80000005 is array position 4, chunk 0, int 16; instance index 349526 is
		// position 349525, chunk 1, int 0.
		int chunkIndex = largeEntry ? objectIndex >> 18 : objectIndex / 349525;
		int[] intChunk = chunks[chunkIndex];
		int intIndex = largeEntry ? (objectIndex & 0x3ffff) << 2 : objectIndex % 349525 * 3;
		int addressLow = intChunk[intIndex++];
		int addressHigh = intChunk[intIndex++];
		long address = (long)addressLow & 4294967295L | ((long)addressHigh & 127L) << 32;
		// Shifting out bits 0-9 drops the address, extra flag and generation bits.
		int type = addressHigh >>> 10;
		ClassInfo typeInfo = types[type];
		if (largeEntry) {
			int arrayLength = intChunk[intIndex + 1];
			// The type decides between primitive and object array records; the length is the
			// entry's fourth int.
			return typeInfo.isPrimitiveArray() ? new PrimitiveArrayRecord(typeInfo, address, arrayLength, index, this) : new ObjectArrayRecord(typeInfo, address, arrayLength, index, this);
		} else {
			return new InstanceRecord(typeInfo, address, index, this);
		}
	}

	public final ClassInfo getType(int index) {
		boolean large = (index & Integer.MIN_VALUE) != 0;
		int position = (index & Integer.MAX_VALUE) - 1;
		int[][] chunks = large ? largeChunks : smallChunks;
		int[] ints = chunks[large ? position >> 18 : position / 349525];
		int off = large ? (position & 0x3ffff) << 2 : position % 349525 * 3;
		int entry = ints[off + 1];
		int typeIndex = entry >>> 10;
		return types[typeIndex];
	}

	public final int getArrayLength(int index) {
		int position = (index & Integer.MAX_VALUE) - 1;
		// The index must be an array index: the sign bit is masked off without a check.
		int[] chunk = largeChunks[position >> 18];
		int off = (position & 0x3ffff) << 2;
		return chunk[off + 3];
	}

	public final void setMarkingEnabled(boolean v) {
		this.markingEnabled = v;
	}

	final byte getGeneration(int index) {
		boolean large = (index & Integer.MIN_VALUE) != 0;
		int position = (index & Integer.MAX_VALUE) - 1;
		int[][] chunks = large ? largeChunks : smallChunks;
		int[] ints = chunks[large ? position >> 18 : position / 349525];
		int off = large ? (position & 0x3ffff) << 2 : position % 349525 * 3;
		// Generation is 0 to 3.
		return (byte)((ints[off + 1] & 0x300) >> 8);
	}

	public final boolean isMarked(int index) {
		boolean large = (index & Integer.MIN_VALUE) != 0;
		int position = (index & Integer.MAX_VALUE) - 1;
		int[][] chunks = large ? largeChunks : smallChunks;
		int[] ints = chunks[large ? position >> 18 : position / 349525];
		int off = large ? (position & 0x3ffff) << 2 : position % 349525 * 3;
		return (ints[off + 2] & Integer.MIN_VALUE) != 0;
	}

	/**
	 * Returns true only for the call that sets the bit; locking the chunk makes test and set one
	 * step against the other locked calls on that chunk.
	 */
	public final boolean tryMark(int index) {
		if (!markingEnabled) return true;
		boolean large = (index & Integer.MIN_VALUE) != 0;
		int pos = (index & Integer.MAX_VALUE) - 1;
		int[][] chunks = large ? largeChunks : smallChunks;
		int[] ints = chunks[large ? pos >> 18 : pos / 349525];
		int off = large ? ((pos & 0x3ffff) << 2) + 2 : pos % 349525 * 3 + 2;
		synchronized (ints) {
			boolean res = (ints[off] & Integer.MIN_VALUE) == 0;
			ints[off] |= Integer.MIN_VALUE;
			return res;
		}
	}

	public final boolean isVisited(int index) {
		if (!markingEnabled) return false;
		boolean large = (index & Integer.MIN_VALUE) != 0;
		int position = (index & Integer.MAX_VALUE) - 1;
		int[][] chunks = large ? largeChunks : smallChunks;
		int[] ints = chunks[large ? position >> 18 : position / 349525];
		int off = large ? (position & 0x3ffff) << 2 : position % 349525 * 3;
		return (ints[off + 2] & 1073741824) != 0;
	}

	public final void markVisited(int index) {
		boolean large = (index & Integer.MIN_VALUE) != 0;
		int position = (index & Integer.MAX_VALUE) - 1;
		int[][] chunks = large ? largeChunks : smallChunks;
		int[] ints = chunks[large ? position >> 18 : position / 349525];
		int off = large ? (position & 0x3ffff) << 2 : position % 349525 * 3;
		ints[off + 2] |= 1073741824;
	}

	/**
	 * Sets the visited bit and returns true only if the record was neither marked nor visited
	 * before.
	 */
	public final boolean tryVisit(int index) {
		if (!markingEnabled) return true;
		boolean large = (index & Integer.MIN_VALUE) != 0;
		int pos = (index & Integer.MAX_VALUE) - 1;
		int[][] chunks = large ? largeChunks : smallChunks;
		int[] ints = chunks[large ? pos >> 18 : pos / 349525];
		int off = large ? ((pos & 0x3ffff) << 2) + 2 : pos % 349525 * 3 + 2;
		synchronized (ints) {
			boolean isNotMarked = (ints[off] & Integer.MIN_VALUE) == 0;
			boolean isNotVisited = (ints[off] & 1073741824) == 0;
			ints[off] |= 1073741824;
			return isNotMarked && isNotVisited;
		}
	}

	final int getUniqueId(int index) {
		boolean large = (index & Integer.MIN_VALUE) != 0;
		int position = (index & Integer.MAX_VALUE) - 1;
		int[][] chunks = large ? largeChunks : smallChunks;
		int[] ints = chunks[large ? position >> 18 : position / 349525];
		int off = large ? (position & 0x3ffff) << 2 : position % 349525 * 3;
		// The id is the low 30 bits, unaffected by the mark and visited bits.
		return ints[off + 2] & 1073741823;
	}

	/**
	 * Flags are ORed into the third int, so bits 30 and 31 would set visited and marked.
	 */
	final void addFlags(int index, int flag) {
		boolean large = (index & Integer.MIN_VALUE) != 0;
		int position = (index & Integer.MAX_VALUE) - 1;
		int[][] chunks = large ? largeChunks : smallChunks;
		int[] ints = chunks[large ? position >> 18 : position / 349525];
		int off = large ? (position & 0x3ffff) << 2 : position % 349525 * 3;
		ints[off + 2] |= flag;
	}

	final boolean hasExtraFlag(int index) {
		// Only array entries carry the flag; instance indexes report false and setExtraFlag
		// ignores them.
		if ((index & Integer.MIN_VALUE) == 0) return false;
		else {
			int position = (index & Integer.MAX_VALUE) - 1;
			int off = ((position & 0x3ffff) << 2) + 1;
			int[] ints = largeChunks[position >> 18];
			return (ints[off] & 128) != 0;
		}
	}

	final void setExtraFlag(int index) {
		if ((index & Integer.MIN_VALUE) != 0) {
			int position = (index & Integer.MAX_VALUE) - 1;
			int off = ((position & 0x3ffff) << 2) + 1;
			int[] ints = largeChunks[position >> 18];
			ints[off] |= 128;
		}
	}

	public final Iterable allRecords() {
		// Each call to iterator() starts a new pass, instances then arrays.
		return () -> new RecordIterator(this);
	}

	// the ids of the arrays (the sign bit marks the array table)
	public final Cursor arrayIds() {
		return new ReferenceCursor(this, true);
	}

	// the ids of the instances
	public final Cursor instanceIds() {
		return new ReferenceCursor(this, false);
	}
}
