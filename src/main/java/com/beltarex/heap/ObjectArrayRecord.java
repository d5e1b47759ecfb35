/*
 * Describes an array of object references in the dump and reads its element ids only when asked.
 * readIds and readObjects both stream the id block through forEachElement. For each element, their
 * callback stores either a heap index or a resolved reference. readContents returns the raw id
 * bytes instead, split into chunks small enough for Java byte arrays.
 */
package com.beltarex.heap;

import com.beltarex.hprof.cache.ByteReader;
import com.beltarex.hprof.cache.HeapDumpException;
import com.beltarex.hprof.cache.PagedFile;
import com.beltarex.license.MarkupFormatter;
import java.nio.BufferUnderflowException;

/**
 * An array of object references on the Java heap.
 */
public final class ObjectArrayRecord extends HeapRecord {
    public final int length;

    ObjectArrayRecord(final ClassInfo classInfo, final long position, final int length,
                      final int flagIndex, final HeapIndex heapIndex) {
        super(classInfo, position, flagIndex, heapIndex);
        this.length = length;
    }

    @Override
    public final long getSize() {
        // The size estimate is pointerSize per element plus the array header, passed through align
        // with the snapshot's alignment. Example: 10 elements with 4-byte pointers and a 16-byte
        // header give 56 before alignment.
        return HeapSnapshot.align(((long) classInfo.snapshot.pointerSize * length)
                + classInfo.snapshot.arrayHeaderSize, classInfo.snapshot.alignment);
    }

    public final int[] readIds() {
        // An empty array returns the shared empty constant without reading the file.
        if (length == 0) {
            return EMPTY_INTS;
        }
        final HeapSnapshot snapshot = classInfo.snapshot;
        final int[] array = new int[length];
        forEachElement((i, id) -> array[i] = snapshot.idToIndex(id));
        return array;
    }

    public final ReferenceValue[] readObjects() {
        if (length == 0) {
            return EMPTY_ENTRIES;
        }
        final HeapSnapshot snapshot = classInfo.snapshot;
        final ReferenceValue[] array = new ReferenceValue[length];
        forEachElement((i, id) -> array[i] = snapshot.findReference(id));
        return array;
    }

    private void forEachElement(final ElementConsumer handler) {
        final byte idSize = classInfo.snapshot.idSize;
        final PagedFile file = classInfo.snapshot.dumpFile;
        // Element ids start after the object id, eight bytes of fixed-size fields and another
        // id-sized value.
        long position = this.position + idSize + 8L + idSize;
        long remaining = (long) length * idSize;
        // Checks that the whole id block lies inside the file before reading anything. If it does
        // not, the exception reports the expected byte count.
        if (position + remaining > file.fileLength) {
            throw new HeapDumpException("array size for object array with hprof ID "
                    + Long.toHexString(getId())
                    + " at file offset " + this.position + " is "
                    + ((long) length * idSize) + " bytes, which exceeds file size");
        }
        // A single buffer of at most one page is reused. Each pass decodes chunk / idSize ids, and
        // elementIndex carries on across passes. Example: 1000 ids of 8 bytes with a 4096-byte
        // page read 4096 bytes, then 3904, for 512 and then 488 elements.
        final byte[] bytes = new byte[(int) Math.min(remaining, file.pageSize)];
        int elementIndex = 0;
        while (remaining > 0L) {
            final int chunk = (int) Math.min(remaining, bytes.length);
            file.readBytesInto(position, bytes, chunk);
            remaining -= chunk;
            position += chunk;
            final int end = elementIndex + chunk / idSize;
            int offset = 0;
            while (elementIndex < end) {
                final long id = ByteReader.readLongOfSize(offset, bytes, idSize);
                offset += idSize;
                handler.accept(elementIndex, id);
                elementIndex++;
            }
        }
    }

    private byte[][] readChunks() {
        if (length == 0) {
            return EMPTY_BYTE_CHUNKS;
        }
        final byte idSize = classInfo.snapshot.idSize;
        final PagedFile file = classInfo.snapshot.dumpFile;
        long position = this.position + idSize + 8L + idSize;
        long bytesToRead = (long) length * idSize;
        // The id block is split into pieces of at most 2147483627 bytes, which is just under the
        // int limit. nChunks is the ceiling of the division, so 3000000000 bytes gives 2 chunks.
        int nChunks = (int) (bytesToRead / 2147483627L);
        if (bytesToRead > (2147483627L * nChunks)) {
            nChunks++;
        }
        final byte[][] contents = new byte[nChunks][];
        try {
            int chunkIndex = 0;
            while (bytesToRead > 0) {
                final int chunk = (int) Math.min(2147483627L, bytesToRead);
                contents[chunkIndex] = new byte[chunk];
                file.readBytes(position, contents[chunkIndex]);
                position += chunk;
                bytesToRead -= chunk;
                chunkIndex++;
            }
        } catch (final BufferUnderflowException exception) {
            throw new HeapDumpException("array size for object array with hprof ID "
                    + Long.toHexString(getId()) + " at file offset " + this.position
                    + " is " + ((long) length * idSize) + " bytes, which exceeds file size");
        }
        return contents;
    }

    @Override
    public final String format(final MarkupFormatter formatter, final boolean typeName) {
        // Example output: the class name when typeName is set, then the length in parentheses and
        // the hex id, such as "(3)@1f".
        return (typeName ? formatter.classRef(getClassInfo().displayName) : "")
                + '(' + length + ")@" + Long.toHexString(getId());
    }

    @Override
    public final String toString() {
        return super.toString() + ", length = " + length;
    }

    @Override
    public final Object readContents() {
        return readChunks();
    }

    private static final int[] EMPTY_INTS = new int[0];
    private static final ReferenceValue[] EMPTY_ENTRIES = new ReferenceValue[0];
    private static final byte[][] EMPTY_BYTE_CHUNKS = new byte[0][];
}
