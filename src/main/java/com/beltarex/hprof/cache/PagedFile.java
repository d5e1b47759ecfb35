/*
 * Reads byte ranges of a file through a cache of fixed-size pages, each held by a CachePage. When
 * the cache is at least as large as the file, every file page has its own pool page and is read
 * once. Otherwise a fixed pool is reused: pageTable maps file page numbers to pool pages under its
 * monitor, and each read moves its page to the list tail. allocatePage hands out unused pages,
 * then the list head. Page read/write locks keep a page from being remapped while another thread
 * copies from it. Multi-byte values are read big-endian.
 */
package com.beltarex.hprof.cache;

import com.beltarex.license.ClientIdentity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * Read-only cache of a file's pages, read on demand. When the cache is smaller than the file,
 * the pages are kept in a list and the page at its head is reused first.
 */
public final class PagedFile {
    private final int pageShift;
    /**
     * True when the cache is smaller than the file; only then are pages reused, locked and
     * relinked.
     */
    private final boolean isCacheBounded;
    public final long fileLength;

    final RandomAccessFile file;
    public final int pageSize; // in bytes
    private final int pageCount;
    /**
     * Clears the offset bits within a page, so pos & pageMask is the start of pos's page.
     */
    private final int pageMask;
    /**
     * Indexed by file page number; holds the pool page now mapped to it, or null.
     */
    private final CachePage[] pageTable;
    private final CachePage[] pages;
    /**
     * Number of pool pages handed out so far by allocatePage.
     */
    private int allocated;
    CachePage headPage;
    CachePage tailPage;

    public final long cacheBytes;
    // statistics
    volatile long faultCount;
    volatile long gcClearCount;

    /**
     * A zero cacheSize is derived from memory with a check that can throw; a negative one is
     * derived without that check.
     */
    PagedFile(File file, long cacheSize, int pageBits, long recordCount) {
        fileLength = file.length();
        if (cacheSize <= 0) {
            cacheSize = suggestFileCacheSize(fileLength, cacheSize == 0, recordCount);
        }
        isCacheBounded = cacheSize < fileLength;
        // A zero pageBits is derived: 18, plus one when the cache holds 95% of the file, otherwise
        // minus one below each of 85, 75, 65 and 55%, and minus one at 60 or fewer bytes per
        // record. Example: a cache of 50% of the file with 50 bytes per record gives 13, that is 8
        // KiB pages.
        if (pageBits == 0) {
            pageBits = 18;
            if (cacheSize >= fileLength * 0.95) {
                ++pageBits;
            } else {
                if (cacheSize < fileLength * 0.85) --pageBits;
                if (cacheSize < fileLength * 0.75) --pageBits;
                if (cacheSize < fileLength * 0.65) --pageBits;
                if (cacheSize < fileLength * 0.55) --pageBits;
                if (fileLength / recordCount <= 60) --pageBits;
            }
        }
        this.pageShift = pageBits;
        this.pageSize = 1 << pageBits;
        pageMask = ~(this.pageSize - 1);
        // Rounds up to whole pages, always adding one: 1,000,000 bytes with 262,144-byte pages
        // give 4 pages, 1,048,576 bytes. So an unbounded cache has a pool page for every file
        // page.
        cacheBytes = (cacheSize / this.pageSize + 1) * this.pageSize;
        System.err.println("\rFile cache size set to " + (cacheBytes >> 20) + "M");
        ClientIdentity.log("\rFile cache page size set to " + (this.pageSize >> 10) + "K");
        pageCount = (int) (cacheBytes / this.pageSize);
        pages = new CachePage[pageCount];
        for (int i = 0; i < pageCount; ++i) {
            pages[i] = new CachePage(this, i);
        }
        // One more slot than whole pages, covering a shorter last page.
        pageTable = new CachePage[(int) ((fileLength >> pageShift) + 1)];
        try {
            this.file = new RandomAccessFile(file, "r");
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Estimates the cache size from the JVM memory that is left.
     *
     * @param checkMemory if true, throws when too little memory is available
     */
    private static long suggestFileCacheSize(long fileSize, boolean checkMemory, long recordCount) {
        // Collects garbage first so free memory is measured after a collection.
        System.gc();
        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long maxMemory = runtime.maxMemory();
        long usedMemory = totalMemory - freeMemory;
        double fileSizeGb = fileSize / 1.073741824E09;
        // Example: a 10 GiB file gives (10.42 - 0.34) GiB, about 10.08 GiB.
        long expectedOverhead = (long) ((fileSizeGb * 1.042 - 0.34) * 1.073741824E09);
        double bytesPerRecord = (double) fileSize / recordCount;
        double overheadFactor = 1.0;
        // Example: 100 bytes per record gives a factor of 0.8; the factor never goes below 0.6.
        if (bytesPerRecord > 80.0) {
            overheadFactor = Math.max(80.0 / bytesPerRecord, 0.6);
        }
        long cacheSize = maxMemory - (long) (expectedOverhead * overheadFactor);
        // Files over 45 GiB keep 90% of the estimate. Smaller ones move a third of the way toward
        // an estimate based on memory in use, when that one is larger.
        if (fileSizeGb > 45.0) {
            cacheSize = cacheSize * 9L / 10L;
        } else {
            double usedMemoryPercent = 0.949999988079071 * (fileSize / 1.073741824E09) + 186.0;
            long altCacheSize = maxMemory - (long) (usedMemory * (usedMemoryPercent * overheadFactor) / 100.0);
            if (altCacheSize > cacheSize) {
                cacheSize += (altCacheSize - cacheSize) / 3L;
            }
        }
        if (checkMemory) {
            if (cacheSize <= 0L) {
                throw new InsufficientMemoryException("No memory available for HPROF file cache.\nMax available JVM memory: "
                        + formatMegabytes(maxMemory) + "\nCurrently used memory: " + formatMegabytes(usedMemory)
                        + "\nThe difference of " + formatMegabytes(maxMemory - usedMemory) + " is too small.\n"
                        + String.format("Please run heapscope.sh with increased heap flag: -J-Xmx%dg (or bigger, if possible).\nIf you don't have enough RAM, specify the cache size explicitly with\n'-hprof_file_cache_size <value>' or try -disable_file_size_check flag,\nbut be ready for an OutOfMemoryError.",
                        Integer.valueOf(ClientIdentity.toGigabytes(fileSize) + 2)));
            }
            if (cacheSize <= fileSize / 10L) {
                throw new InsufficientMemoryException("Memory available for HPROF file cache too small: "
                        + formatMegabytes(cacheSize) + "\n(less than 1/10th of your heap dump file size).\n"
                        + String.format("Please run heapscope.sh with increased heap flag: -J-Xmx%dg (or bigger, if possible).\nIf you don't have enough RAM, specify the cache size explicitly with\n'-hprof_file_cache_size <value>' or try -disable_file_size_check flag,\nbut be ready for an OutOfMemoryError.",
                        Integer.valueOf(ClientIdentity.toGigabytes(fileSize) + 2)));
            }
        } else if (cacheSize <= fileSize / 12L) {
            cacheSize = fileSize / 12L;
        }
        if (cacheSize < fileSize / 4L) {
            System.err.println("Warning: could reserve only " + formatMegabytes(cacheSize)
                    + " for HPROF file cache.\nConsider increasing -Xmx for the JVM running Heapscope.");
        }
        // Capping at the file size makes the cache unbounded in the constructor.
        if (cacheSize > fileSize) {
            cacheSize = fileSize;
        }
        return cacheSize;
    }

    public final void readBytes(long offset, byte[] result) {
        readBytesInto(offset, result, result.length);
    }

    /**
     * Copies length bytes starting at offset into result, a page at a time. Example with
     * 65,536-byte pages: pos 70,000 is in page 1 at offset 4,464, so at most 61,072 bytes come
     * from that page.
     */
    public final void readBytesInto(long offset, byte[] result, int length) {
        long pos = offset;
        int bytesRemaining = length;
        int readPos = 0;
        while (bytesRemaining > 0) {
            int pageIdx = (int) (pos >> pageShift);

            CachePage p;
            boolean writeLock = false;
            if (isCacheBounded) {
                synchronized (pageTable) {
                    // Unmapped page: take a pool page, lock it for writing while still under the
                    // monitor so no reader can use it before reload, then unmap its old file page
                    // and map the new one.
                    if ((p = pageTable[pageIdx]) == null) {
                        p = allocatePage();
                        p.moveToTail();
                        p.lock.writeLock().lock();
                        writeLock = true;
                        pageTable[p.indexInFile] = null;
                        p.needsLoad = true;
                        pageTable[pageIdx] = p;
                    } else {
                        // Mapped page: mark it recently used and take the read lock so it cannot
                        // be remapped during the copy.
                        p.moveToTail();
                        p.lock.readLock().lock();
                    }
                }
            } else {
                // Unbounded cache: file page i always uses pool page i.
                if ((p = pageTable[pageIdx]) == null) {
                    p = pageTable[pageIdx] = pages[pageIdx];
                }
            }
            byte[] pageData = (byte[]) p.data.get();
            // Reload when the page was remapped or the collector cleared its bytes.
            if (p.needsLoad || pageData == null) {
                pageData = p.load(pos & pageMask, pageIdx);
            }
            int offs = (int) (pos - p.fileOffset);
            int sz = pageSize - offs;
            int bytes = Math.min(bytesRemaining, sz);
            System.arraycopy(pageData, offs, result, readPos, bytes);

            bytesRemaining -= bytes;
            if (isCacheBounded) {
                if (writeLock) {
                    p.lock.writeLock().unlock();
                } else {
                    p.lock.readLock().unlock();
                }
            }
            if (bytesRemaining > 0) {
                pos += bytes;
                readPos += bytes;
            }
            // This only happens when a read starts at a page boundary and covers the whole page.
            if (isCacheBounded && bytes == pageSize) { // a page read in full goes to the head, to be reused first
                synchronized (pageTable) {
                    p.moveToHead();
                }
            }
        }
    }

    /**
     * Big-endian: bytes 00 00 01 02 give 258.
     */
    public final int readInt(long offset) {
        byte[] scratch = new byte[4];
        readBytesInto(offset, scratch, 4);
        return ((scratch[0] & 0xFF) << 24) | ((scratch[1] & 0xFF) << 16) | ((scratch[2] & 0xFF) << 8) |
                (scratch[3] & 0xFF);
    }

    public final long readLong(long offset) {
        byte[] scratch = new byte[8];
        readBytesInto(offset, scratch, 8);
        // The low word is masked with 0xFFFFFFFFL so its sign bit does not spread into the high
        // word: 00 00 00 01 80 00 00 00 gives 0x180000000.
        return ((long) (((scratch[0] & 0xFF) << 24) | ((scratch[1] & 0xFF) << 16) |
                ((scratch[2] & 0xFF) << 8) | (scratch[3] & 0xFF)) << 32) |
                ((((scratch[4] & 0xFF) << 24) | ((scratch[5] & 0xFF) << 16) |
                        ((scratch[6] & 0xFF) << 8) | (scratch[7] & 0xFF)) & 0xFFFFFFFFL);
    }

    public final String describeStats() {
        return "pgFaults=" + faultCount + ", gcClears=" + gcClearCount;
    }

    /**
     * Called under the pageTable monitor. Pages are handed out in array order until all are used,
     * then the list head is reused. The first one handed out starts the list as both head and
     * tail.
     */
    private CachePage allocatePage() {
        if (allocated == pageCount) {
            return headPage;
        }
        CachePage page = pages[allocated++];
        if (allocated == 1) {
            headPage = tailPage = page;
        }
        return page;
    }

    /**
     * Truncates to whole mebibytes: 1,572,864 bytes give "1M".
     */
    private static String formatMegabytes(long bytes) {
        return Long.toString(bytes >> 20) + "M";
    }
}
