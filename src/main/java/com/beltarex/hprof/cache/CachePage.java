/*
 * Holds the bytes of one page of a dump file for PagedFile, read from the file on demand. The
 * bytes sit behind a SoftReference, so the garbage collector may clear them, and load() reads them
 * again when that happens. Each page is also a node in PagedFile's doubly linked list from
 * headPage to tailPage. moveToTail and moveToHead relink it there. PagedFile calls them while it
 * holds the pageTable monitor.
 */
package com.beltarex.hprof.cache;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Auxiliary data structure for {@link PagedFile}. Keeps a soft reference to the bytes
 * of one page of the file
 */
final class CachePage {
    /**
     * True until load() has filled the array for the page now mapped; PagedFile sets it again when
     * the page is reused for another part of the file.
     */
    boolean needsLoad;
    /**
     * File offset of the page's first byte, always a multiple of the page size; readBytesInto
     * subtracts it to find the position inside the array.
     */
    long fileOffset;
    /**
     * Page number within the file; PagedFile uses it to clear the old pageTable slot before
     * reusing this page.
     */
    int indexInFile;
    SoftReference data; // contains a byte[]
    /**
     * Held by readBytesInto while it copies bytes: the write lock when the page is being remapped,
     * the read lock otherwise.
     */
    ReentrantReadWriteLock lock;
    private CachePage nextPage;
    private CachePage prevPage;
    private PagedFile cache;
    /**
     * Position in PagedFile's pages array; used only by toString.
     */
    private int pageIndex;

    CachePage(PagedFile cache, int pageIndex) {
        this.cache = cache;
        data = new SoftReference(new byte[cache.pageSize]);
        needsLoad = true;
        lock = new ReentrantReadWriteLock();
        this.pageIndex = pageIndex;
    }

    /**
     * Reads the page that starts at offset into the page's array and returns that array. The
     * caller keeps a strong reference to the array, so the soft reference being cleared afterwards
     * does not matter.
     */
    final byte[] load(long offset, int indexInFile) {
        ++cache.faultCount;
        byte[] bytes = (byte[]) data.get();
        boolean dataCreated = false;
        // The collector cleared the old array: count it and read into a new one.
        if (bytes == null) {
            dataCreated = true;
            ++cache.gcClearCount;
            bytes = new byte[cache.pageSize];
        }
        fileOffset = offset;
        this.indexInFile = indexInFile;
        // the last page of the file may be shorter
        long remaining;
        // Example: fileLength 1,000,000, pageSize 262,144 and offset 786,432 leave 213,568 bytes,
        // so only those are read.
        int sz = (remaining = cache.fileLength - offset) < cache.pageSize ? (int) remaining : cache.pageSize;
        // The RandomAccessFile has one shared position, so seek and read must not interleave with
        // other threads.
        synchronized (cache.file) {
            try {
                cache.file.seek(offset);
                int bytesLeft = sz;
                // read may return fewer bytes than asked, so loop until the page is full or the
                // end of file is reached.
                do {
                    int bytesRead = cache.file.read(bytes, sz - bytesLeft, bytesLeft);
                    if (bytesRead < 0) break;
                    bytesLeft -= bytesRead;
                } while (bytesLeft > 0);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // Publishes the loaded state and any new array together under the page's monitor.
        synchronized (this) {
            needsLoad = false;
            if (dataCreated) {
                data = new SoftReference(bytes);
            }
        }
        return bytes;
    }

    /**
     * Unlinks the page and appends it at the tail. A page new to the list has no neighbours, so
     * only the tail link changes. If the page was the head, its successor becomes the head.
     */
    final void moveToTail() {
        if (this == cache.tailPage) return;
        CachePage prev = prevPage;
        CachePage next = nextPage;
        prevPage = cache.tailPage;
        nextPage = null;
        if (prev != null) {
            prev.nextPage = next;
        }
        if (next != null) {
            next.prevPage = prev;
        }
        cache.tailPage.nextPage = this;
        cache.tailPage = this;
        if (this == cache.headPage) {
            cache.headPage = next;
            cache.headPage.prevPage = null;
        }
    }

    /**
     * Mirror of moveToTail: puts the page at the head, where allocatePage reuses it first. If it
     * was the tail, its predecessor becomes the tail.
     */
    final void moveToHead() {
        if (this == cache.headPage) return;
        CachePage prev = prevPage;
        CachePage next = nextPage;
        nextPage = cache.headPage;
        prevPage = null;
        if (prev != null) {
            prev.nextPage = next;
        }
        if (next != null) {
            next.prevPage = prev;
        }
        cache.headPage.prevPage = this;
        cache.headPage = this;
        if (this == cache.tailPage) {
            cache.tailPage = prev;
            cache.tailPage.nextPage = null;
        }
    }

    @Override
    public final String toString() {

        return ("Page " + pageIndex + ", idxInFile = " + indexInFile + ", previous = " +
                (prevPage != null ? prevPage.pageIndex : "null") + ", next = " +
                (nextPage != null ? nextPage.pageIndex : "null"));
    }
}
