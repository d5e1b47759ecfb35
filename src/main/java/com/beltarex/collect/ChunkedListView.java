package com.beltarex.collect;

import java.util.Iterator;

/**
 Non-consuming view of a ChunkedList (unlike ChunkedListIterator).
 Each iterator keeps its own position.
 */
public final class ChunkedListView implements Iterable {
    
    /**
     * The end is read from the list on every check, so elements added later are also visited.
     */
    final ChunkedList list;
    
    ChunkedListView(ChunkedList list) {
        this.list = list;
    }
    
    @Override
    public final Iterator iterator() {
        return new ChunkedListViewIterator(this);
    }
    
}
