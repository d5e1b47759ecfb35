package com.beltarex.collect;

import java.util.ArrayList;

/**
 * Reads a run of chunks once, front to back, dropping each chunk reference as soon as it is used
 * up.
 */
final class ChunkCursor {
    
    private int chunkIndex = 0;
    private int indexInChunk = 0;
    
    private final int totalLength;
    private int consumed = 0;
    private final Object[][] chunks;
    
    private Object[] currentChunk;
    
    /**
     Reads the chunks from startIndex to endIndex of a ChunkedList in order. Created by
     ChunkedList.sort
     
     @param lastChunkSize number of elements used in the last chunk
     */
    ChunkCursor(ArrayList srcChunks, int startIndex, int endIndex, int chunkSize, int lastChunkSize) {
        int chunkCount = endIndex - startIndex + 1;
        // All chunks but the last are full. For example, 3 chunks of 8192 with a last chunk size
        // of 10 give 16394.
        totalLength = (chunkCount - 1) * chunkSize + lastChunkSize;
        
        this.chunks = new Object[chunkCount][];
        for (int c = 0; c < chunkCount; c++) {
            chunks[c] = (Object[]) srcChunks.get(startIndex + c);
        }
        
        currentChunk = chunks[0];
    }
    
    final boolean hasRemaining() {
        // The end is decided by the element count, not by chunk lengths, because the last chunk is
        // allocated full size but only partly filled.
        return consumed < totalLength;
    }
    
    /**
     Returns the next element and releases each chunk once it has been read.
     */
    final Object next() {
        Object obj = currentChunk[indexInChunk];
        indexInChunk++;
        
        if (indexInChunk == currentChunk.length) {
            // Clearing the slot lets a finished chunk be collected while the rest of the merge
            // runs.
            chunks[chunkIndex] = null;
            chunkIndex++;
            if (chunkIndex < chunks.length) {
                currentChunk = chunks[chunkIndex];
                indexInChunk = 0;
            }
        }
        consumed++;
        return obj;
    }
}
