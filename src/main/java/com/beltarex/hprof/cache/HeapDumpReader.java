package com.beltarex.hprof.cache;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import com.beltarex.heap.BooleanValue;
import com.beltarex.heap.ByteValue;
import com.beltarex.heap.CharValue;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.DoubleValue;
import com.beltarex.heap.FieldInfo;
import com.beltarex.heap.FloatValue;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.IntValue;
import com.beltarex.heap.LongValue;
import com.beltarex.heap.ObjectKind;
import com.beltarex.heap.ObjectReference;
import com.beltarex.heap.Reference;
import com.beltarex.heap.ShortValue;
import com.beltarex.heap.UnresolvedObject;
import com.beltarex.heap.model.StaticFieldReference;
import com.beltarex.license.ProblemSink;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads an HPROF heap dump in one pass and feeds its classes, objects, GC roots and stack traces to
 * {@link HeapBuilder} and {@link StackTraceTable}.
 */
public final class HeapDumpReader {
    /**
     * The file handle, its length and the stream are fixed at construction, so one reader serves
     * one read() call.
     */
    private final File file;
    private final ProblemSink settings;
    private final InputStream in;
    private final long fileLength;
    /**
     * One mebibyte; fill(n) only works for n up to this size, and readBytes and skip work around
     * it in chunks.
     */
    private final byte[] buffer = new byte[1 << 20];
    private int bufferPos;
    private int bufferEnd;
    /**
     * Volatile, like builder, because the progress and status getters may be called from a thread
     * other than the one running read().
     */
    private volatile long bufferStart; // file offset of buffer[0]
    private int idSize;
    private volatile HeapBuilder builder;
    /**
     * Maps the id of a UTF8 record to its text; class and field names are looked up here by id.
     */
    private final Long2ObjectOpenHashMap<String> strings = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<String> classNames = new Long2ObjectOpenHashMap<>();
    /**
     * Filled by class dumps and used after all records are read to link each class to its
     * superclass.
     */
    private final Long2ObjectOpenHashMap<ClassInfo> classesById = new Long2ObjectOpenHashMap<>();

    public HeapDumpReader(File file, ProblemSink settings) throws FileNotFoundException {
        this.file = file;
        this.settings = settings;
        this.fileLength = file.length();
        this.in = new FileInputStream(file);
    }

    /**
     * The stream is closed in finally, so a second call on the same reader cannot read the file
     * again.
     */
    public HeapSnapshot read() {
        try {
            readHeader();
            StackTraceTable stackTraces = new StackTraceTable();
            // The header's timestamp is the eight bytes right after the id size.
            long timestamp = readLong(8);
            builder = new HeapBuilder(file, timestamp, (byte) idSize, (byte) settings.hprofPointerSize, null,
                    stackTraces, settings);
            try {
                readRecords(stackTraces);
            } catch (EOFException e) {
                builder.markIncomplete();
            }
            // Linked only after the whole file is read, because a subclass may be dumped before
            // its superclass; an unknown or zero super id gives null.
            for (ClassInfo ci : classesById.values()) {
                ci.superClass = classesById.get(ci.superClassId);
            }
            HeapSnapshot snapshot = builder.build();
            // Makes getProgress report 100 once the snapshot is built.
            bufferStart = fileLength;
            return snapshot;
        } catch (IOException e) {
            throw new HprofReadException("Error reading " + file + ": " + e.getMessage(), e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    public int getProgress() {
        // Moves only when the buffer is refilled, so it advances in steps of up to one buffer;
        // e.g. bufferStart at 512 MiB of a 2 GiB file gives 25.
        return fileLength == 0 ? 0 : (int) (100 * Math.min(bufferStart, fileLength) / fileLength);
    }

    public int getObjectCount() {
        HeapBuilder b = builder;
        // -1 until read() has parsed the header and created the builder.
        return b == null ? -1 : b.totalCount();
    }

    public String getStatusText() {
        HeapBuilder b = builder;
        return b == null ? "" : b.getObjectIndex().describe();
    }

    private void readHeader() throws IOException {
        StringBuilder format = new StringBuilder();
        try {
            // The format name ends with a zero byte; at most 40 characters are kept, so other
            // files are rejected without scanning far.
            for (int c; (c = readByte()) != 0 && format.length() < 40; ) {
                format.append((char) c);
            }
        } catch (EOFException e) {
            // too short: not HPROF either
        }
        // A prefix check, so any 1.0.x format version is accepted.
        if (!format.toString().startsWith("JAVA PROFILE 1.0.")) {
            throw new HprofReadException(file + " is not an HPROF file");
        }
        // Every id below, for objects, classes and strings, has this width.
        idSize = (int) readLong(4);
        if (idSize != 4 && idSize != 8) {
            throw new HprofReadException("Unsupported identifier size " + idSize + " in " + file);
        }
    }

    private void readRecords(StackTraceTable stackTraces) throws IOException {
        while (true) {
            int tag;
            try {
                tag = readByte();
            } catch (EOFException e) {
                // Running out at a tag boundary is a clean end; running out inside a record
                // reaches read() as an EOFException.
                return; // the dump ends after a whole record
            }
            // Every record starts with a one-byte tag, a four-byte time and a four-byte body
            // length.
            skip(4); // time
            long length = readLong(4);
            switch (tag) {
                case 0x01: { // UTF8
                    long id = readId();
                    // The body is the string's id followed by its bytes, so the text is length
                    // minus idSize bytes long.
                    strings.put(id, new String(readBytes((int) (length - idSize)), StandardCharsets.UTF_8));
                    break;
                }
                case 0x02: { // LOAD CLASS
                    int classSerial = (int) readLong(4);
                    long classId = readId();
                    skip(4);
                    String name = strings.get(readId());
                    // HPROF names use '/' between packages; a missing name gets the same fallback
                    // form that readClassDump uses.
                    name = name != null ? name.replace('/', '.') : "unknown.Class@" + Long.toHexString(classId);
                    classNames.put(classId, name);
                    // The class serial is what stack frames refer to, not the class id.
                    stackTraces.putClassName(classSerial, name);
                    break;
                }
                case 0x04: { // STACK FRAME
                    long frameId = readId();
                    String method = strings.get(readId());
                    readId(); // signature
                    String source = strings.get(readId());
                    int classSerial = (int) readLong(4);
                    int line = (int) readLong(4);
                    stackTraces.addFrame(frameId, classSerial, method, source != null ? source : "Unknown source", line);
                    break;
                }
                case 0x05: { // STACK TRACE
                    skip(4);
                    int threadSerial = (int) readLong(4);
                    // A four-byte frame count, followed by that many frame ids.
                    long[] frames = new long[(int) readLong(4)];
                    for (int i = 0; i < frames.length; i++) {
                        frames[i] = readId();
                    }
                    stackTraces.putTrace(threadSerial, frames);
                    break;
                }
                case 0x0C: // HEAP DUMP
                case 0x1C: // HEAP DUMP SEGMENT
                    // The segment end is fixed before its sub-records are read, since the position
                    // moves with every one of them.
                    readHeapDump(position() + length, stackTraces);
                    break;
                default:
                    skip(length);
            }
        }
    }

    private void readHeapDump(long end, StackTraceTable stackTraces) throws IOException {
        while (position() < end) {
            int subTag = readByte();
            // The offset points at the object id, just after the sub-tag, and is stored with each
            // instance and array.
            long offset = position();
            long id = readId();
            switch (subTag) {
                case 0xFF: // ROOT UNKNOWN
                    builder.addReference(new Reference(ObjectKind.UNKNOWN, id));
                    break;
                case 0x01: // ROOT JNI GLOBAL
                    readId();
                    builder.addReference(new Reference(ObjectKind.JNI_GLOBAL, id));
                    break;
                case 0x02: // ROOT JNI LOCAL
                    // The two four-byte values are the thread serial and the frame number.
                    builder.addReference(new ObjectReference(ObjectKind.JNI_LOCAL, id, (int) readLong(4), (int) readLong(4)));
                    break;
                case 0x03: // ROOT JAVA FRAME
                    builder.addReference(new ObjectReference(ObjectKind.JAVA_LOCAL, id, (int) readLong(4), (int) readLong(4)));
                    break;
                case 0x04: // ROOT NATIVE STACK
                    builder.addReference(new ObjectReference(ObjectKind.NATIVE_STACK, id, (int) readLong(4), -1));
                    break;
                case 0x05: // ROOT STICKY CLASS
                    builder.addReference(new Reference(ObjectKind.STICKY_CLASS, id));
                    break;
                case 0x06: // ROOT THREAD BLOCK
                    builder.addReference(new ObjectReference(ObjectKind.THREAD_BLOCK, id, (int) readLong(4), -1));
                    break;
                case 0x07: // ROOT MONITOR USED
                    builder.addReference(new Reference(ObjectKind.MONITOR_USED, id));
                    break;
                case 0x08: { // ROOT THREAD OBJECT
                    int threadSerial = (int) readLong(4);
                    skip(4);
                    builder.addReference(new ObjectReference(ObjectKind.THREAD_OBJECT, id, threadSerial, -1));
                    stackTraces.putThreadObjectId(threadSerial, id);
                    break;
                }
                case 0x20: // CLASS DUMP
                    readClassDump(id);
                    break;
                case 0x21: { // INSTANCE DUMP
                    skip(4);
                    long classId = readId();
                    // The field bytes are skipped by their given length; the fields are not parsed
                    // here.
                    skip(readLong(4));
                    builder.addInstance(id, classId, offset);
                    break;
                }
                case 0x22: { // OBJ ARRAY DUMP
                    skip(4);
                    int length = (int) readLong(4);
                    long classId = readId();
                    // Multiplied as long so large arrays don't overflow int; e.g. 600,000,000
                    // elements of 8-byte ids is 4,800,000,000 bytes.
                    skip((long) length * idSize);
                    builder.addObjArray(id, classId, offset, length);
                    break;
                }
                case 0x23: { // PRIM ARRAY DUMP
                    skip(4);
                    int length = (int) readLong(4);
                    int type = readByte();
                    skip((long) length * FieldInfo.hprofSize((byte) type, idSize));
                    // The string is indexed by the HPROF basic type code: 4 gives 'Z' for boolean
                    // through 11 giving 'J' for long.
                    builder.addPrimArray(id, "????ZCFDBSIJ".charAt(type), offset, length);
                    break;
                }
                default:
                    // An unknown sub-tag gives no length, so nothing after it in this segment can
                    // be parsed; the rest of the segment is skipped.
                    builder.markIncomplete();
                    skip(end - position());
            }
        }
    }

    private void readClassDump(long classId) throws IOException {
        skip(4);
        long superId = readId();
        long loaderId = readId();
        // Four id-sized fields that are not kept.
        skip(4L * idSize);
        int dumpInstanceSize = (int) readLong(4);
        // Each constant pool entry is a two-byte index, a type byte and a value of that type's
        // size.
        for (int n = (int) readLong(2); n > 0; n--) { // constant pool
            skip(2);
            skip(FieldInfo.hprofSize((byte) readByte(), idSize));
        }
        String name = classNames.get(classId);
        if (name == null) {
            name = "unknown.Class@" + Long.toHexString(classId);
        }
        int staticCount = (int) readLong(2);
        FieldInfo[] staticFields = new FieldInfo[staticCount];
        HeapValue[] staticValues = new HeapValue[staticCount];
        for (int i = 0; i < staticCount; i++) {
            String fieldName = strings.get(readId());
            byte type = (byte) readByte();
            staticFields[i] = new FieldInfo(fieldName, type);
            staticValues[i] = readValue(type);
            // A non-null object in a static field is registered as a reference naming its class
            // and field.
            if (staticValues[i] instanceof UnresolvedObject) {
                builder.addReference(new StaticFieldReference(((UnresolvedObject) staticValues[i]).getId(), name, fieldName));
            }
        }
        // HotSpot lists the fields in reverse order of declaration; they are kept in declaration order
        FieldInfo[] fields = new FieldInfo[(int) readLong(2)];
        for (int i = fields.length - 1; i >= 0; i--) {
            String fieldName = strings.get(readId());
            fields[i] = new FieldInfo(fieldName, (byte) readByte());
        }
        ClassInfo ci = new ClassInfo(classId, name, loaderId, superId, fields, staticFields, staticValues,
                dumpInstanceSize);
        builder.addClass(ci);
        classesById.put(classId, ci);
    }

    private HeapValue readValue(byte type) throws IOException {
        switch (type) {
            case 2: {
                long id = readId();
                // Id 0 is the null reference and gives null rather than an object.
                return id != 0 ? new UnresolvedObject(id) : null;
            }
            case 4: return new BooleanValue(readByte() != 0);
            case 5: return new CharValue((char) readLong(2));
            case 6: return new FloatValue(Float.intBitsToFloat((int) readLong(4)));
            case 7: return new DoubleValue(Double.longBitsToDouble(readLong(8)));
            case 8: return new ByteValue((byte) readByte());
            case 9: return new ShortValue((short) readLong(2));
            case 10: return new IntValue((int) readLong(4));
            case 11: return new LongValue(readLong(8));
            // Type 2 is an object id and types 4 to 11 are primitives; every other code stops the
            // read.
            default: throw new HeapDumpException("Unknown value type " + type + " at file offset " + position());
        }
    }

    private long position() {
        // The file offset of the next unread byte.
        return bufferStart + bufferPos;
    }

    // makes at least n bytes (n <= buffer size) available
    private void fill(int n) throws IOException {
        if (bufferEnd - bufferPos >= n) {
            return;
        }
        // The unread bytes move to the front so a read can fill the rest; bufferStart grows by the
        // bytes consumed, which leaves position() unchanged.
        int left = bufferEnd - bufferPos;
        System.arraycopy(buffer, bufferPos, buffer, 0, left);
        bufferStart += bufferPos;
        bufferPos = 0;
        bufferEnd = left;
        // A read may return fewer bytes than asked for, so it repeats until n are present; EOF is
        // raised only when fewer than n remain.
        while (bufferEnd < n) {
            int read = in.read(buffer, bufferEnd, buffer.length - bufferEnd);
            if (read < 0) {
                throw new EOFException();
            }
            bufferEnd += read;
        }
    }

    private int readByte() throws IOException {
        fill(1);
        return buffer[bufferPos++] & 0xFF;
    }

    // reads an unsigned big-endian number of 1 to 8 bytes
    private long readLong(int size) throws IOException {
        fill(size);
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (buffer[bufferPos++] & 0xFF);
        }
        return value;
    }

    private long readId() throws IOException {
        return readLong(idSize);
    }

    /**
     * Copies whatever is buffered in each round, so n may be larger than the buffer, which fill
     * alone does not allow.
     */
    private byte[] readBytes(int n) throws IOException {
        byte[] bytes = new byte[n];
        for (int done = 0; done < n; ) {
            fill(1);
            int chunk = Math.min(n - done, bufferEnd - bufferPos);
            System.arraycopy(buffer, bufferPos, bytes, done, chunk);
            bufferPos += chunk;
            done += chunk;
        }
        return bytes;
    }

    /**
     * Works for any length in buffer-sized steps; n of 0 or less reads nothing.
     */
    private void skip(long n) throws IOException {
        while (n > 0) {
            fill(1);
            int chunk = (int) Math.min(n, bufferEnd - bufferPos);
            bufferPos += chunk;
            n -= chunk;
        }
    }
}
