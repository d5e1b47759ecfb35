/*
 * Read-only iterator over a ChunkedList that keeps its own chunk and index and never modifies the
 * list. hasNext compares that position with the list's last added element, so elements appended
 * during iteration are still reached.
 */
package com.beltarex.collect;

import java.util.Iterator;

final class ChunkedListViewIterator implements Iterator {
    
    private Object[] chunk;
    
    private ChunkedListView owner;
    
    private int chunkIndex, index;
    
    ChunkedListViewIterator(ChunkedListView owner) {
        this.owner = owner;
        chunkIndex = -1;
        index = -1;
    }
    
    @Override
    public final boolean hasNext() {
        return owner.list.chunkIndex != -1 &&
               (chunkIndex != owner.list.chunkIndex || index != owner.list.indexInChunk);
    }
    
    @Override
    public final Object next() {
        if (chunkIndex == -1) {
            chunkIndex++;
            chunk = (Object[]) owner.list.chunks.get(chunkIndex);
        }
        
        // Passing chunkSize moves to index 0 of the next chunk.
        index++;
        if (index == owner.list.chunkSize) {
            chunkIndex++;
            chunk = (Object[]) owner.list.chunks.get(chunkIndex);
            index = 0;
        }
        return chunk[index];
    }
}
