package com.beltarex.collect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Stores elements in fixed chunks of 8192 to avoid one huge array. Iterating with iterator()
 * consumes the list, while asIterable() does not.
 */
public final class ChunkedList implements Iterable {
    
    /**
     Number of elements in each chunk.
     */
    final int chunkSize;
    
    private final int blockSize;
    
    /**
     Chunks of chunkSize elements each; the last one may be partly filled.
     */
    ArrayList chunks = new ArrayList();
    
    /**
     Position of the last added element (-1 while the list is empty).
     */
    int chunkIndex = -1;
    int indexInChunk = -1;
    
    /**
     Position of the last element read by the consuming iterator (-1 before the first read).
     */
    int readChunkIndex = -1;
    int readIndex = -1;
    
    public ChunkedList() {
        this.chunkSize = 8192;
        this.blockSize = 512;
    }
    
    /**
     Appends an element to this list.
     
     @return always true
     */
    public final boolean add(Object obj) {
        Object[] chunk;
        // A new chunk is started on the first add and whenever the current one is full, that is,
        // when indexInChunk reaches chunkSize - 1.
        if (chunkIndex < 0 || indexInChunk == chunkSize - 1) {
            chunkIndex++;
            chunk = new Object[chunkSize];
            chunks.add(chunk);
            indexInChunk = -1;
        } else {
            chunk = (Object[]) chunks.get(chunkIndex);
        }
        
        indexInChunk++;
        chunk[indexInChunk] = obj;
        
        return true;
    }
    
    /**
     Moves elements from the other list to this one
     
     @param other The other list gets cleared or consumed by this operation.
     */
    public final void addAll(ChunkedList other) {
        // When this list is empty, it takes over the other's chunks and read position. The other
        // gets fresh storage, so the two never share chunks.
        if (chunkIndex == -1) {
            // just steal the references
            chunks = other.chunks;
            chunkIndex = other.chunkIndex;
            indexInChunk = other.indexInChunk;
            readChunkIndex = other.readChunkIndex;
            readIndex = other.readIndex;
            other.clear();
            
        } else {
            // Otherwise the other list is drained through its consuming iterator, which releases
            // its chunks as they are copied.
            for (Object obj : other) {
                add(obj);
            }
        }
    }
    
    /**
     Returns true if the list is empty or all its elements have been read by the consuming iterator.
     */
    public final boolean isConsumed() {
        return chunkIndex == -1 || (readChunkIndex == chunkIndex && readIndex == indexInChunk);
    }
    
    public final void clear() {
        chunks = new ArrayList();
        chunkIndex = -1;
        indexInChunk = -1;
        readChunkIndex = -1;
        readIndex = -1;
    }
    
    /**
     Consuming iterator for ChunkedList: elements and chunks are released as they are read.
     */
    @Override
    public final Iterator iterator() {
        return new ChunkedListIterator(this);
    }
    
    /**
     Provides Iterator for ChunkedList without consuming.
     */
    public final ChunkedListView asIterable() {
        return new ChunkedListView(this);
    }
    
    /**
     Sorts the contents of this list: each block of chunks is sorted in place, and if there is more
     than one block, the sorted blocks are merged back into this list.
     
     @param compare order of the elements
     */
    public final void sort(Comparator compare) {
        if (chunkIndex == -1) {
            return;
        }
        // Sorting works on blocks of blockSize chunks, which is up to 512 * 8192 elements per
        // block. For example, a last chunk index of 1000 gives 2 blocks.
        int blocks = chunkIndex / blockSize + 1;
        for (int b = 0; b < blocks; b++) {
            int startIndex = b * blockSize;
            int endIndex = Math.min((b + 1) * blockSize, chunkIndex);
            
            // Full chunks of the block are counted here. The partly filled last chunk adds only
            // indexInChunk + 1 elements.
            int totalLength = (endIndex - startIndex) * chunkSize;
            if (endIndex == chunkIndex) {
                totalLength += indexInChunk + 1;
            }
            Object[] sortedChunk = new Object[totalLength];
            
            int chunkOffset = 0;
            for (int c = startIndex; c < endIndex; c++) {
                Object[] chunk = (Object[]) chunks.get(c);
                System.arraycopy(chunk, 0, sortedChunk, chunkOffset, chunkSize);
                chunkOffset += chunkSize;
            }
            
            if (endIndex == chunkIndex) {
                Object[] finished = (Object[]) chunks.get(chunkIndex);
                System.arraycopy(finished, 0, sortedChunk, chunkOffset, indexInChunk + 1);
            }
            
            // Each block is sorted on its own and written back into the same chunks. The blocks
            // are then merged below.
            Arrays.parallelSort(sortedChunk, compare);
            
            int sourceIndex = 0;
            for (int c = startIndex; c < endIndex; c++) {
                Object[] chunk = (Object[]) chunks.get(c);
                System.arraycopy(sortedChunk, sourceIndex, chunk, 0, chunkSize);
                sourceIndex += chunkSize;
            }
            
            if (endIndex == chunkIndex) {
                Object[] finished = (Object[]) chunks.get(chunkIndex);
                System.arraycopy(sortedChunk, sourceIndex, finished, 0, indexInChunk + 1);
            }
        }
        
        if (blocks == 1) {
            return;
        }
        
        // Unlike the sort loop above, endIndex is inclusive here. Each cursor covers one already
        // sorted block.
        int subLists = chunkIndex / blockSize + 1;
        
        ChunkCursor[] readers = new ChunkCursor[subLists];
        for (int c = 0; c < subLists; c++) {
            int startIndex = c * blockSize;
            int endIndex = Math.min((c + 1) * blockSize - 1, chunkIndex);
            int lastChunkSize = endIndex == chunkIndex ? indexInChunk + 1 : chunkSize;
            readers[c] = new ChunkCursor(chunks, startIndex, endIndex, chunkSize, lastChunkSize);
        }
        
        // The cursors keep the old chunks. Clearing lets add() refill fresh chunks while the
        // cursors release the old ones.
        clear();
        
        if (subLists == 2) {
            ChunkCursor r1 = readers[0];
            ChunkCursor r2 = readers[1];
            
            Object obj1 = r1.next();
            Object obj2 = r2.next();
            
            while (true) {
                // On equal elements the one from the second block is taken first.
                if (compare.compare(obj1, obj2) < 0) {
                    add(obj1);
                    if (r1.hasRemaining()) {
                        obj1 = r1.next();
                    } else {
                        // r1 is used up, but obj2 has not been added yet. It must be added before
                        // draining r2.
                        add(obj2);
                        break;
                    }
                } else {
                    add(obj2);
                    if (r2.hasRemaining()) {
                        obj2 = r2.next();
                    } else {
                        add(obj1);
                        break;
                    }
                }
            }
            
            while (r1.hasRemaining()) add(r1.next());
            while (r2.hasRemaining()) add(r2.next());
            
            return;
        }
        
        // k-way merge: v holds one pending head per cursor in sorted order, and nel holds the
        // cursor index for each head. The smallest head is always at index 0.
        int n = subLists;
        Object[] v = new Object[n];
        int[] nel = new int[n];
        
        for (int m = 0; m < n; m++) {
            insertSorted(v, nel, readers[m].next(), m, m, compare);
        }
        
        while (true) {
            Object obj = v[0];
            int rIndex = nel[0];
            add(obj);
            // Removing the front is a shift, which costs at most one step per block for each
            // element.
            System.arraycopy(v, 1, v, 0, n - 1);
            System.arraycopy(nel, 1, nel, 0, n - 1);
            n--;
            
            ChunkCursor r = readers[rIndex];
            // Once no other head is pending, the remaining cursor is copied through without
            // comparing.
            if (n == 0) {
                while (r.hasRemaining()) {
                    add(r.next());
                }
                break;
            }
            if (r.hasRemaining()) {
                insertSorted(v, nel, r.next(), rIndex, n, compare);
                n++;
            }
        }
    }
    
    /**
     @param v Current head elements, in sorted order
     @param nel Reader index of each element in v
     @param n Number of elements
     */
    private static void insertSorted(Object[] v, int[] nel, Object obj, int rIndex, int n,
                                     Comparator compare) {
        // Keeps v[0..n] sorted after inserting obj. An element equal to existing ones goes after
        // them.
        if (n == 0) {
            v[0] = obj;
            nel[0] = rIndex;
        } else if (n == 1) {
            if (compare.compare(obj, v[0]) < 0) {
                v[1] = v[0];
                nel[1] = nel[0];
                v[0] = obj;
                nel[0] = rIndex;
            } else {
                v[1] = obj;
                nel[1] = rIndex;
            }
        } else {
            int x = 0;
            int y = n - 1;
            do {
                int mid = (x + y) >>> 1;
                Object midVal = v[mid];
                if (compare.compare(obj, midVal) < 0) {
                    y = mid - 1;
                } else {
                    x = mid + 1;
                }
            } while (y > x);
            
            // The search can stop next to the right slot, so one more comparison decides between x
            // and x + 1.
            int insertPos = compare.compare(obj, v[x]) < 0 ? x : x + 1;
            if (insertPos < n) {
                System.arraycopy(v, insertPos, v, insertPos + 1, n - insertPos);
                System.arraycopy(nel, insertPos, nel, insertPos + 1, n - insertPos);
            }
            v[insertPos] = obj;
            nel[insertPos] = rIndex;
        }
    }
}
