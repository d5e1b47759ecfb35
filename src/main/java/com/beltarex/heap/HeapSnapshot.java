/*
 * Collects a parsed heap dump in one object and resolves HPROF ids: class ids through a map built
 * in the constructor, and other ids through the object index and then the heap index. After the
 * map is filled, the constructor runs initialize on every class, so class sizes use this
 * snapshot's id size, header size and alignment. It then looks up String and StringBuilder to
 * create their readers. Id 0 always means null.
 */
package com.beltarex.heap;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import com.beltarex.collect.AbstractLongMap;
import com.beltarex.hprof.cache.PagedFile;

import java.util.Map;

/**
 * A heap dump as read: its classes, the index of its objects, its GC roots and threads, and the file to read
 * object contents from.
 */
public final class HeapSnapshot {
    public static final byte[] EMPTY_BYTES = new byte[0];

    public final byte idSize;                // HPROF identifier size
    public final byte pointerSize;           // JVM reference size
    public final byte headerSize; // object header size
    public final int arrayHeaderSize;
    public final byte alignment;
    public final Reference[] references;
    public final HeapIndex heapIndex;
    private final AbstractLongMap objectIndex;
    public final ClassInfo[] classes;
    private final Map<String, ClassInfo> classesByName;
    private final Long2ObjectOpenHashMap<ClassInfo> classesById;
    public final Int2ObjectOpenHashMap<ThreadRecord> threads; // by thread serial
    public final PagedFile dumpFile;
    public final int objectCount;
    public final int instanceCount;
    public final int primitiveArrayCount;
    public final int objectArrayCount;
    public final int generations;
    public final String fileName;
    public final long timestamp;
    public final int readFlags;
    public final long skippedInstances;
    public final long skippedPrimitiveArrays;
    public final long skippedObjectArrays;
    public final ClassInfo stringClass;
    public final StringReader stringReader;
    public final StringBuilderReader stringBuilderReader;

    public HeapSnapshot(byte idSize, byte pointerSize, byte headerSize, byte alignment, Reference[] references,
                        HeapIndex heapIndex, AbstractLongMap objectIndex, ClassInfo[] classes,
                        Map<String, ClassInfo> classesByName, Int2ObjectOpenHashMap<ThreadRecord> threads,
                        PagedFile dumpFile, int instanceCount, int primArrayCount, int objArrayCount,
                        int generations, String fileName, long timestamp, int readFlags, long droppedInstances,
                        long droppedPrimArrays, long droppedObjArrays) {
        this.idSize = idSize;
        this.pointerSize = pointerSize;
        this.headerSize = headerSize;
        // Arrays carry 4 bytes beyond the object header, used for their length.
        this.arrayHeaderSize = headerSize + 4;
        this.alignment = alignment;
        this.references = references;
        this.heapIndex = heapIndex;
        this.objectIndex = objectIndex;
        this.classes = classes;
        this.classesByName = classesByName;
        this.threads = threads;
        this.dumpFile = dumpFile;
        this.instanceCount = instanceCount;
        this.primitiveArrayCount = primArrayCount;
        this.objectArrayCount = objArrayCount;
        this.objectCount = instanceCount + primArrayCount + objArrayCount;
        this.generations = generations;
        this.fileName = fileName;
        this.timestamp = timestamp;
        this.readFlags = readFlags;
        this.skippedInstances = droppedInstances;
        this.skippedPrimitiveArrays = droppedPrimArrays;
        this.skippedObjectArrays = droppedObjArrays;
        classesById = new Long2ObjectOpenHashMap<>(classes.length);
        for (ClassInfo c : classes) {
            // UNDEFINED is kept out of the id map, so its id -1 never resolves to it.
            if (c != ClassInfo.UNDEFINED) {
                classesById.put(c.getId(), c);
            }
        }
        // Each class computes its sizes here. initialize recurses into superclasses first and
        // returns early once fieldCount is set, so a class reached both directly and as a
        // superclass is done only once.
        for (ClassInfo c : classes) {
            c.initialize(this);
        }
        stringClass = findClass("java.lang.String");
        stringReader = new StringReader(this);
        // The StringBuilder reader is created only when the dump has that class; otherwise the
        // field is null.
        stringBuilderReader = findClass("java.lang.StringBuilder") != null ? new StringBuilderReader(this) : null;
    }

    public static long align(long size, byte alignment) {
        // Rounds up to the next multiple of alignment: size 20 with alignment 8 gives (20 + 7) / 8
        // * 8 = 24, and a size that is already a multiple stays the same.
        return (size + alignment - 1) / alignment * alignment;
    }

    public ClassInfo findClass(String name) {
        return classesByName.get(name);
    }

    public HeapRecord getRecord(int index) {
        return heapIndex.getRecord(index);
    }

    // null for id 0; a class, a record of the dump, or an unresolved id
    public ReferenceValue findReference(long id) {
        if (id == 0L) {
            return null;
        }
        // Class ids are checked first, so a class object resolves to its ClassInfo rather than to
        // a heap record.
        ClassInfo c = classesById.get(id);
        if (c != null) {
            return c;
        }
        int index = objectIndex.get(id);
        // An id missing from the object index (-1) yields an UnresolvedObject holding that id, so
        // the result is null only for id 0.
        return index != -1 ? heapIndex.getRecord(index) : new UnresolvedObject(id);
    }

    // the record index of an object id; 0 for null, classes and unknown ids
    public int idToIndex(long id) {
        // Index 0 is shared by null, class ids and ids the object index does not know.
        if (id == 0L || classesById.containsKey(id)) {
            return 0;
        }
        int index = objectIndex.get(id);
        return index == -1 ? 0 : index;
    }
}
