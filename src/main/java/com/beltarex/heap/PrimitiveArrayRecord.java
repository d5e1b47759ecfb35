/*
 * Describes an array of primitive values in the dump and decodes its elements only when asked.
 * readAll, readFrom and readRange all go through readElements, which builds a Java array matching
 * the element type. readRawChunks and readContents return the undecoded bytes split into int-sized
 * chunks. countZeroStats scans the raw bytes backwards, one page at a time, to measure how many of
 * the elements are zero.
 */
package com.beltarex.heap;

import com.beltarex.collect.PrimitiveTypes;
import com.beltarex.hprof.cache.ByteReader;
import com.beltarex.hprof.cache.HeapDumpException;
import com.beltarex.hprof.cache.PagedFile;
import com.beltarex.license.MarkupFormatter;
import java.nio.BufferUnderflowException;

/**
 * An array of primitive values on the Java heap.
 */
public final class PrimitiveArrayRecord extends HeapRecord {
    public final int length;

    PrimitiveArrayRecord(final ClassInfo classInfo, final long position, final int length,
                         final int flagIndex, final HeapIndex heapIndex) {
        super(classInfo, position, flagIndex, heapIndex);
        this.length = length;
    }

    @Override
    public final long getSize() {
        // The size estimate is elementSize times length plus the array header, passed through
        // align. Example: an int array of 10 elements with a 16-byte header gives 56 before
        // alignment.
        return HeapSnapshot.align(((long) classInfo.elementSize * length)
                + classInfo.snapshot.arrayHeaderSize, classInfo.snapshot.alignment);
    }

    public final Object readAll() {
        // Offset 0 and count 0 decode every element.
        return readElements(0, 0);
    }

    public final Object readFrom(final int count) {
        // Decodes the first count elements starting at index 0. A count of zero or less decodes
        // the whole array.
        return readElements(0, count);
    }

    public final Object readRange(final int offset, final int count) {
        return readElements(offset, count);
    }

    public final byte[][] readRawChunks() {
        return readChunks();
    }

    public final int getElementType() {
        // Element type codes here run 0 to 7 (boolean, byte, char, short, int, float, long,
        // double), a different numbering from the field type codes used by InstanceRecord.
        return classInfo.elementType;
    }

    public final byte getElementSize() {
        return classInfo.elementSize;
    }

    @Override
    public final String format(final MarkupFormatter formatter, final boolean typeName) {
        return (typeName ? formatter.classRef(PrimitiveTypes.typeName(classInfo.elementType)) : "")
                + '[' + length + "]@" + Long.toHexString(getId());
    }

    /**
     * Scans the array data backwards and returns the number of trailing zero elements, the number of
     * all-zero elements and the number of elements whose leading half of bytes is zero.
     */
    public final int[] countZeroStats() {
        // The data is read back to front, so within each element the first bytes seen are its last
        // bytes in file order. bytesSeen counts up to elementSize to find where each element ends,
        // and it carries over between buffer loads.
        final PagedFile file = classInfo.snapshot.dumpFile;
        // Half the element width, rounded down. It is 0 for one-byte elements, and in that case
        // the third statistic stays 0.
        final int leadByteThreshold = classInfo.elementSize / 2;
        final long dataLength = (long) classInfo.elementSize * length;
        // Element data starts after the object id, eight bytes of fixed-size fields and one
        // element-type byte.
        final long dataStart = this.position + classInfo.snapshot.idSize + 8L + 1L;
        long position = dataStart + dataLength;
        int totalZeroElements = 0;
        int zeroRun = 0;
        long trailingZeroBytes = 0L;
        int zeroElements = 0;
        int bytesSeen = 0;
        int zeroRunAtThreshold = 0;
        boolean inTrailingZeros = true;
        // An empty array gives a zero-length buffer, so the loop never runs and all three counts
        // come back 0.
        final byte[] data = new byte[(int) Math.min(dataLength, file.pageSize)];
        int remaining = data.length;
        // The first load is the last page, or the whole data if it is shorter than a page. Later
        // loads move backwards toward dataStart.
        position -= remaining;
        while (remaining > 0) {
            file.readBytesInto(position, data, remaining);
            for (int i = remaining - 1; i >= 0; i--) {
                // zeroElements counts zero bytes within the current element. zeroRun counts zero
                // bytes since its last reset. trailingZeroBytes grows only until the first nonzero
                // byte is seen from the end.
                if (data[i] == 0) {
                    zeroElements += 1;
                    zeroRun += 1;
                    if (inTrailingZeros) {
                        trailingZeroBytes++;
                    }
                } else {
                    inTrailingZeros = false;
                }
                bytesSeen += 1;
                if (leadByteThreshold > 0) {
                    // Resets zeroRun once the trailing half of the element has been seen. What
                    // zeroRun then holds is the number of zero bytes in the leading half.
                    if (bytesSeen == leadByteThreshold) {
                        zeroRun = 0;
                    }
                }
                if (bytesSeen == classInfo.elementSize) {
                    // An element counts as all zero only if every one of its elementSize bytes was
                    // zero.
                    if (zeroElements == classInfo.elementSize) {
                        totalZeroElements += 1;
                    }
                    zeroElements = 0;
                    bytesSeen = 0;
                    if (leadByteThreshold > 0) {
                        // For a 4-byte element, the threshold is 2. The first two bytes in file
                        // order must both be zero to count.
                        if (zeroRun >= leadByteThreshold) {
                            zeroRunAtThreshold += 1;
                        }
                    }
                }
            }
            // Loads another full page if one fits before dataStart. Otherwise it loads only the
            // bytes left down to dataStart, and once that reaches 0 the loop ends.
            if ((position - data.length) >= dataStart) {
                remaining = data.length;
                position -= remaining;
            } else {
                remaining = (int) (position - dataStart);
                position -= remaining;
            }
        }
        // Trailing zero bytes are turned into whole elements. Example: an int array ending in 256,
        // 0 has bytes 00 00 01 00 00 00 00 00. That gives 5 trailing zero bytes, and 5 / 4 = 1
        // trailing zero element.
        return new int[] {(int) (trailingZeroBytes / classInfo.elementSize),
                totalZeroElements, zeroRunAtThreshold};
    }

    private Object readElements(final int offset, final int count) {
        final int idSize = classInfo.snapshot.idSize;
        final int elementSize = classInfo.elementSize;
        final PagedFile file = classInfo.snapshot.dumpFile;
        // The read starts past the same header as countZeroStats, moved forward by offset whole
        // elements.
        long position = this.position + idSize + 8L + 1L
                + ((long) elementSize * offset);
        int remaining;
        // A count of zero or less means every element from offset to the end. Otherwise count is
        // capped at length - offset. Example: length 10, offset 8, count 5 gives 2 elements.
        if (count <= 0) {
            remaining = length - offset;
        } else {
            remaining = Math.min(count, length - offset);
        }
        Object values = null;
        switch (classInfo.elementType) {
            case 0: // boolean
                values = new boolean[remaining];
                break;
            case 2: // char
                values = new char[remaining];
                break;
            case 5: // float
                values = new float[remaining];
                break;
            case 7: // double
                values = new double[remaining];
                break;
            case 1: // byte
                values = new byte[remaining];
                break;
            case 3: // short
                values = new short[remaining];
                break;
            case 4: // int
                values = new int[remaining];
                break;
            case 6: // long
                values = new long[remaining];
                break;
        }
        try {
            // Byte arrays are filled directly from the file without a buffer. Every other type
            // goes through a page-sized buffer and is decoded with ByteReader.
            if (classInfo.elementType == 1) {
                file.readBytes(position, (byte[]) values);
            } else {
                long leftToRead = (long) remaining * elementSize;
                final byte[] bytes = new byte[(int) Math.min(leftToRead, file.pageSize)];
                int elementIndex = 0;
                while (leftToRead > 0L) {
                    final int chunk = (int) Math.min(leftToRead, bytes.length);
                    file.readBytesInto(position, bytes, chunk);
                    leftToRead -= chunk;
                    position += chunk;
                    // Each pass decodes chunk / elementSize elements, starting at the front of the
                    // buffer. elementIndex carries on across passes, so the results keep their
                    // order.
                    final int end = elementIndex + (chunk / elementSize);
                    int byteOffset = 0;
                    switch (classInfo.elementType) {
                        case 0: // boolean
                            while (elementIndex < end) {
                                ((boolean[]) values)[elementIndex] = (bytes[byteOffset] & 0xff) != 0;
                                byteOffset++;
                                elementIndex++;
                            }
                            break;
                        case 2: // char
                            while (elementIndex < end) {
                                ((char[]) values)[elementIndex] =
                                        ByteReader.readChar(byteOffset, bytes);
                                byteOffset += 2;
                                elementIndex++;
                            }
                            break;
                        case 5: // float
                            while (elementIndex < end) {
                                ((float[]) values)[elementIndex] =
                                        ByteReader.readFloat(byteOffset, bytes);
                                byteOffset += 4;
                                elementIndex++;
                            }
                            break;
                        case 7: // double
                            while (elementIndex < end) {
                                ((double[]) values)[elementIndex] =
                                        ByteReader.readDouble(byteOffset, bytes);
                                byteOffset += 8;
                                elementIndex++;
                            }
                            break;
                        case 3: // short
                            while (elementIndex < end) {
                                ((short[]) values)[elementIndex] =
                                        ByteReader.readShort(byteOffset, bytes);
                                byteOffset += 2;
                                elementIndex++;
                            }
                            break;
                        case 4: // int
                            while (elementIndex < end) {
                                ((int[]) values)[elementIndex] = ByteReader.readInt(byteOffset, bytes);
                                byteOffset += 4;
                                elementIndex++;
                            }
                            break;
                        case 6: // long
                            while (elementIndex < end) {
                                ((long[]) values)[elementIndex] =
                                        ByteReader.readLong(byteOffset, bytes);
                                byteOffset += 8;
                                elementIndex++;
                            }
                            break;
                    }
                }
            }
            return values;
        } catch (final BufferUnderflowException exception) {
            throw new HeapDumpException("array size for primitive array with hprof ID "
                    + Long.toHexString(getId()) + " at file offset " + this.position
                    + " is " + ((long) length * elementSize) + " bytes, which exceeds file size");
        }
    }

    private byte[][] readChunks() {
        final int idSize = classInfo.snapshot.idSize;
        final PagedFile file = classInfo.snapshot.dumpFile;
        final int elementSize = classInfo.elementSize;
        long position = this.position + idSize + 8L + 1L;
        long bytesToRead = (long) length * elementSize;
        // Uses the same split into pieces of at most 2147483627 bytes as the object array reader.
        // nChunks is the ceiling of the division.
        int nChunks = (int) (bytesToRead / 2147483627L);
        if (bytesToRead > (2147483627L * nChunks)) {
            nChunks++;
        }
        // An empty array returns one empty chunk rather than no chunks at all.
        if (nChunks == 0) {
            return new byte[1][0];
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
            throw new HeapDumpException("array size for primitive array with hprof ID " + Long
                    .toHexString(getId()) + " at file offset " + this.position + " is " + (
                    (long) length * elementSize) + " bytes, which exceeds file size");
        }
        return contents;
    }

    @Override
    public final String toString() {
        return super.toString() + ", length = " + length;
    }

    @Override
    public final Object readContents() {
        return readChunks();
    }
}
