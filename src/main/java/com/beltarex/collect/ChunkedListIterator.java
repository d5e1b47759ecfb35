/*
 * Consuming iterator over a ChunkedList that keeps its read position in the list's own fields, so
 * a later iterator resumes where an earlier one stopped. It nulls each slot and each finished
 * chunk as it reads.
 */
package com.beltarex.collect;

import java.util.Iterator;

final class ChunkedListIterator implements Iterator {
    
    private Object[] currentChunk;
    
    private ChunkedList owner;
    
    ChunkedListIterator(ChunkedList owner) {
        this.owner = owner;
    }
    
    @Override
    public final boolean hasNext() {
        return !owner.isConsumed();
    }
    
    @Override
    public final Object next() {
        // A fresh iterator loads the list's current read chunk. Calls must follow a true hasNext.
        if (owner.readChunkIndex == -1 || currentChunk == null) {
            owner.readChunkIndex = Math.max(owner.readChunkIndex, 0); // a new iterator goes on from the read position
            currentChunk = (Object[]) owner.chunks.get(owner.readChunkIndex);
        }
        
        owner.readIndex++;
        if (owner.readIndex == owner.chunkSize) {
            owner.chunks.set(owner.readChunkIndex, null);
            owner.readChunkIndex++;
            currentChunk = (Object[]) owner.chunks.get(owner.readChunkIndex);
            owner.readIndex = 0;
        }
        
        Object obj = currentChunk[owner.readIndex];
        currentChunk[owner.readIndex] = null;
        return obj;
    }
}
