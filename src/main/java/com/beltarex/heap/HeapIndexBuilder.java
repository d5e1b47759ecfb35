/*
 * Appends records to chunks of 2^20 ints in the packed layout HeapIndex reads, and returns each
 * record's 1-based index as it goes. Instance entries fill three ints, array entries four; build
 * hands the chunk lists and counts to a new HeapIndex.
 */
package com.beltarex.heap;

import java.util.ArrayList;

public final class HeapIndexBuilder {
	private final ArrayList smallChunks = new ArrayList();
	private final ArrayList largeChunks = new ArrayList();
	private int smallPosition;
	private int largePosition;
	private int smallCount;
	private int largeCount;
	private int[] currentSmallChunk;
	private int[] currentLargeChunk;

	public HeapIndexBuilder(long fileSize) {
		super();
		// 549755813887 is 2^39 - 1, so any file offset fits the 32 low plus 7 high address bits an
		// entry keeps.
		if (fileSize > 549755813887L) {
			throw new RuntimeException("HPROF file is too big");
		} else {
			this.newSmallChunk();
			this.newLargeChunk();
		}
	}

	public final int addEntry(int classIndex, long address, byte generation) {
		// 349525 three-int entries fit a chunk: the last starts at 1048572, and the next position
		// 1048575 opens a new chunk.
		if (smallPosition > 1048573) {
			this.newSmallChunk();
		}

		writeEntry(currentSmallChunk, smallPosition, classIndex, address, generation);
		smallPosition += 3;
		smallCount += 1;
		return smallCount;
	}

	public final int addLargeEntry(int classIndex, long address, int length, byte generation) {
		if (largePosition > 1048572) {
			this.newLargeChunk();
		}

		writeEntry(currentLargeChunk, largePosition, classIndex, address, generation);
		largePosition += 3;
		// Skips the flags int, left zero; the length goes in the fourth int.
		currentLargeChunk[largePosition++] = length;
		largeCount += 1;
		return largeCount | Integer.MIN_VALUE;
	}

	public final HeapIndex build(ClassInfo[] types) {
		int[][] arrayChunksSmall = (int[][])smallChunks.toArray(new int[smallChunks.size()][]);
		int[][] arrayChunksLarge = (int[][])largeChunks.toArray(new int[largeChunks.size()][]);
		return new HeapIndex(arrayChunksSmall, arrayChunksLarge, types, smallCount, largeCount);
	}

	private void newSmallChunk() {
		currentSmallChunk = new int[1048576];
		smallChunks.add(currentSmallChunk);
		smallPosition = 0;
	}

	private void newLargeChunk() {
		currentLargeChunk = new int[1048576];
		largeChunks.add(currentLargeChunk);
		largePosition = 0;
	}

	private static void writeEntry(int[] chunk, int startIdx, int classIndex, long address, byte generation) {
		chunk[startIdx] = (int)address;
		++startIdx;
		chunk[startIdx] = (int)(address >> 32) | classIndex << 10 | generation << 8;
	}
}
