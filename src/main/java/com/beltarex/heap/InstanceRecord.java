/*
 * Decodes an object instance from its raw field bytes. readRawBytes fetches the field block that
 * follows the record header. Both readFields and readReferenceIds walk that block in the same
 * order, matching each byte range against the field descriptors of the instance's class and then
 * of its superclasses. They differ only in what they keep for each field.
 */
package com.beltarex.heap;

import com.beltarex.hprof.cache.ByteReader;
import com.beltarex.hprof.cache.PagedFile;

/**
 * An object instance on the Java heap.
 */
public final class InstanceRecord extends HeapRecord {
    InstanceRecord(final ClassInfo classInfo, final long position, final int flagIndex,
                   final HeapIndex heapIndex) {
        super(classInfo, position, flagIndex, heapIndex);
    }

    @Override
    public final long getSize() {
        return getClassInfo().instanceSize;
    }

    public final HeapValue[] readFields() {
        final byte[] contents = readRawBytes();
        final HeapValue[] values = new HeapValue[classInfo.fieldCount];
        final HeapSnapshot snapshot = classInfo.snapshot;
        final byte idSize = snapshot.idSize;
        int position = 0;
        ClassInfo classInfo = this.classInfo;
        FieldInfo[] fieldInfos = this.classInfo.getFields();
        // Two counters move down together: index through the current class's descriptors and i
        // through the result slots. The first bytes of the block therefore go to the last
        // descriptor of the instance's own class and to slot fieldCount - 1.
        int index = fieldInfos.length - 1;
        for (int i = this.classInfo.fieldCount - 1; i >= 0; index--, i--) {
            // Runs as a loop rather than a single check, so it also climbs past superclasses that
            // declare no fields. Example: own class with 2 fields, a fieldless parent and a
            // grandparent with 3 fields, fieldCount 5. Slots 4 and 3 come from the own class and
            // slots 2, 1 and 0 from the grandparent.
            while (index < 0) {
                classInfo = classInfo.superClass;
                fieldInfos = classInfo.getFields();
                index = fieldInfos.length - 1;
            }
            final FieldInfo field = fieldInfos[index];
            // Each case moves position forward by the width of the value, and an object reference
            // takes idSize bytes. A type code with no case leaves its slot null and does not move
            // position.
            switch (field.type) {
                case 2: // object reference
                    final long id = ByteReader.readLongOfSize(position, contents, idSize);
                    values[i] = snapshot.findReference(id);
                    position += idSize;
                    break;
                case 4: // boolean
                    final byte b = contents[position];
                    values[i] = new BooleanValue(b != 0);
                    position++;
                    break;
                case 5: // char
                    final char c = ByteReader.readChar(position, contents);
                    values[i] = new CharValue(c);
                    position += 2;
                    break;
                case 6: // float
                    final float f = ByteReader.readFloat(position, contents);
                    values[i] = new FloatValue(f);
                    position += 4;
                    break;
                case 7: // double
                    final double d = ByteReader.readDouble(position, contents);
                    values[i] = new DoubleValue(d);
                    position += 8;
                    break;
                case 8: // byte
                    final byte bb = contents[position];
                    values[i] = new ByteValue(bb);
                    position++;
                    break;
                case 9: // short
                    final short s = ByteReader.readShort(position, contents);
                    values[i] = new ShortValue(s);
                    position += 2;
                    break;
                case 10: // int
                    final int ii = ByteReader.readInt(position, contents);
                    values[i] = new IntValue(ii);
                    position += 4;
                    break;
                case 11: // long
                    final long l = ByteReader.readLong(position, contents);
                    values[i] = new LongValue(l);
                    position += 8;
                    break;
            }
            // Stops once the byte block is used up, so any lower slots still unfilled stay null.
            if ((i >= 0) && (position >= contents.length)) {
                break;
            }
        }
        return values;
    }

    /**
     * Performs the same walk as readFields. Only reference fields produce a value here, turned
     * into an index by idToIndex. Primitive fields are skipped by their width, and their slots
     * stay 0.
     */
    public final int[] readReferenceIds() {
        final byte[] contents = readRawBytes();
        final int[] references = new int[classInfo.fieldCount];
        final HeapSnapshot snapshot = classInfo.snapshot;
        final byte idSize = snapshot.idSize;
        int position = 0;
        ClassInfo classInfo = this.classInfo;
        FieldInfo[] fieldInfos = this.classInfo.getFields();
        int index = fieldInfos.length - 1;
        for (int i = this.classInfo.fieldCount - 1; i >= 0; index--, i--) {
            while (index < 0) {
                classInfo = classInfo.superClass;
                fieldInfos = classInfo.getFields();
                index = fieldInfos.length - 1;
            }
            final FieldInfo field = fieldInfos[index];
            switch (field.type) {
                case 2: // object reference
                    final long id = ByteReader.readLongOfSize(position, contents, idSize);
                    references[i] = snapshot.idToIndex(id);
                    position += idSize;
                    break;
                case 4: // boolean
                case 8: // byte
                    position++;
                    break;
                case 5: // char
                case 9: // short
                    position += 2;
                    break;
                case 6: // float
                case 10: // int
                    position += 4;
                    break;
                case 7: // double
                case 11: // long
                    position += 8;
                    break;
            }
        }
        return references;
    }

    /**
     * A class with no field data returns the shared empty array and never touches the file.
     */
    private byte[] readRawBytes() {
        final ClassInfo classInfo = getClassInfo();
        final int length;
        if ((length = classInfo.fieldDataSize) == 0) {
            return HeapSnapshot.EMPTY_BYTES;
        }
        final byte idSize = classInfo.snapshot.idSize;
        final PagedFile file = classInfo.snapshot.dumpFile;
        // Skips the record header: the object id, a second id-sized value and eight bytes of
        // fixed-size fields. With 8-byte ids, the field data starts 24 bytes after position.
        final long position = this.position + idSize + 8L + idSize;
        final byte[] contents = new byte[length];
        file.readBytes(position, contents);
        return contents;
    }

    @Override
    public final Object readContents() {
        return readRawBytes();
    }
}
