/*
 * Collects the classes, objects, arrays and references found while a heap dump is parsed, then
 * builds the HeapSnapshot. Each class gets a dense index into classesByIndex. A HeapObject stub
 * holds an index and counts its objects until the class definition arrives, and then the ClassInfo
 * takes over the count. Primitive array classes are found by their element type character, since
 * array records carry only that. Each object id maps to an entry from HeapIndexBuilder. build()
 * resolves the array classes, fills gaps, merges same-named classes and opens a PagedFile. It then
 * probes stored records to choose pointer and header sizes, and finally filters the references.
 */
package com.beltarex.hprof.cache;

import it.unimi.dsi.fastutil.chars.Char2IntOpenHashMap;

import com.beltarex.analysis.HeapObject;
import com.beltarex.collect.AbstractLongMap;
import com.beltarex.collect.PrimitiveTypes;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.FieldInfo;
import com.beltarex.heap.HeapIndex;
import com.beltarex.heap.HeapIndexBuilder;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.ObjectArrayRecord;
import com.beltarex.heap.PrimitiveArrayRecord;
import com.beltarex.heap.Reference;
import com.beltarex.license.LicenseException;
import com.beltarex.license.ProblemSink;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class HeapBuilder {
    /**
     * May be null, in which case every object is in generation 0.
     */
    private final SizeClassifier classifier;
    // references recorded while parsing; build() keeps those whose id is a known object
    private final ArrayList<Reference> references = new ArrayList<>(1000);

    // bits of overflowFlags
    private static final int MAP_OBJECTS = 1;
    private static final int MAP_ARRAYS = 2;
    private static final int MAP_SPECIAL_INDEXES = 4;
    /**
     * Passed to PagedFile, which works out a size itself when this is zero or negative.
     */
    private final long cacheSize;
    /**
     * Passed to PagedFile, which picks a page size itself when this is zero.
     */
    private final int pageBits;
    /**
     * Element type character of a primitive array to its class index; get returns -1 when absent
     * (see the constructor).
     */
    private final Char2IntOpenHashMap charIndex;

    private final byte idSize;
    /**
     * When positive, overrides detection of the pointer size in determineSizes.
     */
    private final byte forcedIdSize;
    private final StackTraceTable stackTraces;
    /**
     * Object id to the int entry returned by the encoder.
     */
    private final AbstractLongMap objectIndex;
    private final HeapIndexBuilder encoder;
    /**
     * Holds a ClassInfo for each class index, or a HeapObject stub with the counts
     * until the class definition is seen.
     */
    private final ArrayList classesByIndex;
    private final AbstractLongMap classIndex; // class id -> index in classesByIndex
    private final int[] generationCounts = new int[4]; // object counts per generation given by the classifier
    private ClassInfo objectClass;
    /**
     * Bits MAP_OBJECTS and MAP_ARRAYS stop further objects or arrays from being mapped;
     * MAP_SPECIAL_INDEXES is set by markIncomplete.
     */
    private int overflowFlags;
    /**
     * Objects seen after their kind hit the count limit and were not mapped.
     */
    private long droppedInstances;
    private long droppedPrimArrays;
    private long droppedObjArrays;
    /**
     * File offsets of the records at which the object or array limit was reached.
     */
    private long objectLimitValue;
    private long arrayLimitValue;
    private final File dumpFile;
    private final ProblemSink options;
    private final long timestamp;
    private int instanceCount;  // stats
    private int primArrayCount;
    private int objArrayCount;

    HeapBuilder(File dumpFile, long timestamp, byte idSize, byte forcedIdSize, SizeClassifier classifier,
                StackTraceTable stackTraces, ProblemSink options) {
        this.dumpFile = dumpFile;
        this.timestamp = timestamp;
        this.idSize = idSize;
        this.forcedIdSize = forcedIdSize;
        this.classifier = classifier;
        this.stackTraces = stackTraces;
        this.options = options;
        cacheSize = options.fileCacheSize;
        pageBits = options.pageSizeBits;
        long fileSize = dumpFile.length();
        // Chooses the 4-byte mode of the long maps when it is forced, when dump ids are 4 bytes,
        // or when the file is under 26 GiB (26L << 30).
        byte idSizeInPointerTable = (forcedIdSize > 0) ? this.forcedIdSize :
                (idSize == 4 ? (byte) 4 :
                        (dumpFile.length() < 26L << 30 ? (byte) 4 : (byte) 8));
        // Capacity estimate from the file size: a 7,000,000,000-byte file gives 100,000,000,
        // capped at Integer.MAX_VALUE.
        long approxObjectCount = fileSize / 70;
        objectIndex = AbstractLongMap.create((int) Math.min(approxObjectCount, Integer.MAX_VALUE),
                idSizeInPointerTable == 4);
        encoder = new HeapIndexBuilder(
                (overflowFlags == 0 || overflowFlags == MAP_SPECIAL_INDEXES) ? fileSize : Math.max(objectLimitValue, arrayLimitValue));
        // At most 10,000; for example, 50,000,000 estimated objects give 5,000.
        int approxClassCount = (int) Math.min(10000L, approxObjectCount / 10000L);
        classesByIndex = new ArrayList(approxClassCount);
        classIndex = AbstractLongMap.create(approxClassCount, idSizeInPointerTable == 4);
        charIndex = new Char2IntOpenHashMap();
        charIndex.defaultReturnValue(-1);
    }

    final void addReference(Reference ref) {
        references.add(ref);
    }

    /**
     * Registers a class definition, either in a fresh slot or replacing the stub that objects of
     * the class created earlier. Primitive array classes, named as two characters like "[I", share
     * their slot with addPrimArray through charIndex. They are also put in classIndex, so arrays
     * referring to them by class id find the same slot.
     */
    final void addClass(ClassInfo clsInfo) {
        String className = clsInfo.name;
        long classId = clsInfo.getId();
        int idx;
        if (className.charAt(0) == '[' && className.length() == 2) {
            idx = charIndex.get(className.charAt(1));
            if (idx == -1) {
                idx = classesByIndex.size();
                classesByIndex.add(clsInfo);
                charIndex.put(className.charAt(1), idx);
            } else {
                HeapObject heapObject = (HeapObject) classesByIndex.get(idx);
                classesByIndex.set(idx, clsInfo);
                // The stub counted objects before the definition arrived; carry that count over.
                clsInfo.getStats().count = heapObject.count; // scoop the top level instances' count
            }
            classIndex.put(classId, idx);
        } else if ((idx = classIndex.get(classId)) == -1) {
            idx = classesByIndex.size();
            classesByIndex.add(clsInfo);
            classIndex.put(classId, idx);
        } else {
            HeapObject heapObject = (HeapObject) classesByIndex.get(idx);
            classesByIndex.set(idx, clsInfo);
            clsInfo.getStats().count = heapObject.count; // scoop the top level instances' count
        }
        // The class index is stored on the ClassInfo so later code can find its slot.
        clsInfo.index = idx;
        if (className.equals("java.lang.Object")) {
            // Kept so build() can borrow its class loader id for synthesized array classes.
            objectClass = clsInfo;
        }
    }

    /**
     * Maps one ordinary object. Its class index may be a stub if the class is defined later in the
     * dump.
     */
    final void addInstance(long id, long classId, long offset) {
        if ((overflowFlags & MAP_OBJECTS) != 0) {
            droppedInstances++;
            return;
        }
        int idx = classIndexOf(classId);
        byte generation = classifier != null ? classifier.classify(id) : 0;
        // The classifier's result must lie in 0..3 to index generationCounts.
        ++generationCounts[generation];
        int entry = encoder.addEntry(idx, offset, generation);
        objectIndex.put(id, entry);
        instanceCount++;
        HeapObject hp = getEntryAt(idx);
        hp.count++;
        // Stops at Integer.MAX_VALUE so the int counter cannot wrap; later instances only raise
        // droppedInstances.
        if (instanceCount == Integer.MAX_VALUE) {
            System.err.println("Warning: the number of ordinary (non-array) objects exceeds 2^31.\n" +
                    "The results of dump analysis will be incomplete.");
            overflowFlags |= MAP_OBJECTS;
            objectLimitValue = offset;
        }
    }

    /**
     * Maps a primitive array, keyed only by its element type character. It adds a stub slot if
     * neither such an array nor its class has been seen yet.
     */
    final void addPrimArray(long id, char typeFlag, long offset, int size) {
        if ((overflowFlags & MAP_ARRAYS) != 0) {
            droppedPrimArrays++;
            return;
        }
        int idx;
        if ((idx = charIndex.get(typeFlag)) == -1) {
            idx = classesByIndex.size();
            classesByIndex.add(new HeapObject(null)); // the ClassInfo here will be populated in {@link #build()}
            charIndex.put(typeFlag, idx);
        }
        byte generation = classifier != null ? classifier.classify(id) : 0;
        ++generationCounts[generation];
        int entry = encoder.addLargeEntry(idx, offset, size, generation);
        objectIndex.put(id, entry);
        primArrayCount++;
        HeapObject hp = getEntryAt(idx);
        hp.count++;
        // The stub or class stats also sum the element counts of all arrays of this type.
        hp.totalLength += size;
        // The limit is shared by primitive and object arrays, so whichever kind reaches it stops
        // both.
        if (primArrayCount + objArrayCount == Integer.MAX_VALUE) {
            System.err.println("Warning: the number of arrays exceeds 2^31.\n" +
                    "The dump is too big. Results of analysis will be incomplete.");
            overflowFlags |= MAP_ARRAYS;
            arrayLimitValue = offset;
        }
    }

    /**
     * Like addPrimArray, but the array's class is known by id, through classIndexOf.
     */
    final void addObjArray(long id, long arrayClassId, long offset, int size) {
        if ((overflowFlags & MAP_ARRAYS) != 0) {
            droppedObjArrays++;
            return;
        }
        int idx = classIndexOf(arrayClassId);
        byte generation = classifier != null ? classifier.classify(id) : 0;
        ++generationCounts[generation];
        int entry = encoder.addLargeEntry(idx, offset, size, generation);
        objectIndex.put(id, entry);
        objArrayCount++;
        HeapObject hp = getEntryAt(idx);
        hp.count++;
        hp.totalLength += size;
        if (primArrayCount + objArrayCount == Integer.MAX_VALUE) {
            System.err.println("Warning: the number of arrays exceeds 2^31.\n" +
                    "The dump is too big. Results of analysis will be incomplete.");
            overflowFlags |= MAP_ARRAYS;
            arrayLimitValue = offset;
        }
    }

    final void markIncomplete() {
        overflowFlags |= MAP_SPECIAL_INDEXES;
    }

    /**
     * Counts only mapped objects; dropped ones are excluded.
     */
    final int totalCount() {
        return instanceCount + objArrayCount + primArrayCount;
    }

    /**
     * Finishes the build. Call it only after all records have been added, since it replaces stubs
     * in classesByIndex and hands objectIndex to the snapshot.
     */
    final HeapSnapshot build() {
        // Ends as the highest generation with any objects: counts {5, 0, 3, 0} give 2.
        int generations = 0;
        for (int i = 0; i < 4; ++i) {
            if (generationCounts[i] > 0) {
                generations = i;
            }
        }

        for (Iterator it = charIndex.keySet().iterator(); it.hasNext(); ) {
            char typeChar = (Character) it.next();
            int elementIdx = charIndex.get(typeChar);
            Object elementObject = classesByIndex.get(elementIdx);
            // Only types still holding a stub need resolving; a "[X" definition has already
            // replaced the stub in addClass.
            if (elementObject instanceof HeapObject) {
                HeapObject hp = (HeapObject) elementObject;
                // Looks for a class named like "int[]" elsewhere in the list; if found it moves
                // into the stub's slot and its old slot is emptied.
                String typeName = PrimitiveTypes.typeName(PrimitiveTypes.typeCodeFromChar(typeChar));
                String className = typeName + "[]";
                int classIdx = -1;
                for (int i = 0; i < classesByIndex.size(); i++) {
                    Object obj = classesByIndex.get(i);
                    if (obj instanceof ClassInfo && ((ClassInfo) obj).name.equals(className)) {
                        classIdx = i;
                        break;
                    }
                }
                ClassInfo classInfo;
                if (classIdx != -1) {
                    classInfo = (ClassInfo) classesByIndex.get(classIdx);
                    classesByIndex.set(classIdx, null);
                } else { // no such class in the dump: synthesize one
                    // The synthesized class needs java.lang.Object to have been registered, for
                    // its class loader id.
                    className = "[" + typeChar;
                    classInfo = new ClassInfo(-1L, className, objectClass.classLoaderId, 0L, ClassInfo.NO_FIELDS,
                            ClassInfo.NO_FIELDS, ClassInfo.NO_VALUES, 0);
                }
                classesByIndex.set(elementIdx, classInfo);
                classInfo.getStats().count = hp.count;
            }
        }

        // stubs left without a class definition are dropped; empty slots get the undefined class
        int classCount = 0;
        int badClassCount = 0;
        for (int i = 0; i < classesByIndex.size(); i++) {
            Object ob = classesByIndex.get(i);
            // Stubs whose class was never defined count as bad and are emptied. Slots emptied
            // while resolving arrays become ClassInfo.UNDEFINED here.
            if (ob != null) {
                if (ob instanceof ClassInfo) {
                    classCount++;
                } else {
                    badClassCount++;
                    classesByIndex.set(i, null);
                }
            } else {
                classesByIndex.set(i, ClassInfo.UNDEFINED);
            }
        }
        if (classCount == 0) {
            throw new HeapDumpException("No class definitions found in the dump.");
        }
        if (badClassCount > 0) {
            System.err.println("Warning: dump may be corrupt! There are " +
                    badClassCount + " undefined classes in it.");
        }
        // Slots emptied by the loop above are still null here; this loop reports each one and
        // fills it.
        ClassInfo[] allClasses = (ClassInfo[]) classesByIndex.toArray(new ClassInfo[classesByIndex.size()]);
        for (int i = 0; i < allClasses.length; i++) {
            if (allClasses[i] == null) {
                System.err.println("Warning! Class with index " + i + " is undefined.");
                allClasses[i] = ClassInfo.UNDEFINED;
            }
        }
        // classes with the same name are merged into the first one
        Map clsMap = new HashMap(allClasses.length);
        // Later duplicates stay in allClasses, but lookups by name reach only the first ClassInfo,
        // which has absorbed them.
        for (ClassInfo ci : allClasses) {
            if (clsMap.containsKey(ci.name)) {
                ClassInfo prevCi = (ClassInfo) clsMap.get(ci.name);
                prevCi.merge(ci);
            } else {
                clsMap.put(ci.name, ci);
            }
        }
        // sanity check on user-specified classes
        String[] users;
        if ((users = options.getUserClasses()) != null) {
            for (String s : users) {
                if (!clsMap.containsKey(s)) {
                    throw new LicenseException("User-specified class " + s + " not found in the heap dump");
                }
            }
        }
        // The PagedFile is opened only now, because its cache sizing uses the record count from
        // the built index.
        HeapIndex index = encoder.build(allClasses);
        PagedFile pagedFile = new PagedFile(dumpFile, cacheSize, pageBits, index.totalCount);
        // Must run after the index exists, since it reads stored records through the paged file.
        byte[] sizes = determineSizes(index, pagedFile, clsMap);
        ArrayList trimmedRefList = new ArrayList(references.size() / 10);
        // Ids found in classIndex are dropped even if they are also object ids.
        for (Reference r : references) {
            int subject = classIndex.get(r.id);
            if (subject == -1) {
                subject = objectIndex.get(r.id);
                if (subject != -1) {
                    trimmedRefList.add(r);
                }
            }
        }
        Reference[] refs = (Reference[]) trimmedRefList.toArray(new Reference[trimmedRefList.size()]);
        // sizes holds the pointer size, header size and alignment, in that order.
        return new HeapSnapshot(idSize, sizes[0], sizes[1], sizes[2], refs, index,
                objectIndex, allClasses, clsMap, stackTraces.buildThreads(),
                pagedFile, instanceCount, primArrayCount, objArrayCount, generations,
                dumpFile.getName(), timestamp, overflowFlags, droppedInstances, droppedPrimArrays, droppedObjArrays);
    }

    final AbstractLongMap getObjectIndex() {
        return objectIndex;
    }

    /**
     * Returns the class index for a class id, adding a stub slot and its mapping when the id is
     * new.
     */
    private int classIndexOf(long classId) {
        int classIdx;
        if ((classIdx = classIndex.get(classId)) == -1) { // class not seen yet; add a stub
            classIdx = classesByIndex.size();
            classesByIndex.add(new HeapObject(null));
            classIndex.put(classId, classIdx);
        }
        return classIdx;
    }

    /**
     * Chooses the pointer size, object header size and alignment used for sizes. A forced id size
     * of 8 gives header 16; a forced 4 tries header 12 and falls back to 8. Dump ids of 4 bytes
     * give header 0 when java.lang.Object has exactly two fields and 8 otherwise, and
     * java.lang.Object must be present. Ids of 8 bytes try 16, then 12, and then accept pointer 4
     * with header 12 unchecked.
     */
    private byte[] determineSizes(HeapIndex index, PagedFile pagedFile, Map classesByName) {
        byte pointerSize;
        byte headerSize;
        byte alignment = 8;
        if (forcedIdSize > 0) {
            pointerSize = forcedIdSize;
            if (forcedIdSize == 8) {
                headerSize = 16;
            } else {
                headerSize = 12;
                if (!fitsSizes(pointerSize, headerSize, alignment, index, pagedFile)) {
                    headerSize = 8;
                }
            }
        } else {
            if (idSize == 4) {
                pointerSize = 4;
                ClassInfo objectClass = (ClassInfo) classesByName.get("java.lang.Object");
                headerSize = objectClass.getFields().length == 2 ? (byte) 0 : (byte) 8;
            } else {
                pointerSize = 8;
                headerSize = 16; // try the largest size first, fall back on failures
                if (!fitsSizes(pointerSize, headerSize, alignment, index, pagedFile)) {
                    headerSize = 12;
                    if (!fitsSizes(pointerSize, headerSize, alignment, index, pagedFile)) {
                        pointerSize = 4;
                        headerSize = 12;
                    }
                }
            }
        }
        byte[] sizes = new byte[]{pointerSize, headerSize, alignment};
        // fitsSizes changed the global pointer size while probing, so set it back to the value
        // chosen.
        FieldInfo.setPointerSize(sizes[0]);
        return sizes;
    }

    /**
     * Checks that the records' computed sizes never make neighbouring records overlap.
     */
    private boolean fitsSizes(byte pointerSize, byte headerSize, byte alignment, HeapIndex heapIndex, PagedFile pagedFile) {
        // Treats each record's id as an address and fails if a record's computed size reaches past
        // the next larger id. Example: id 0x1000 with size 24 ends at 0x1018, beyond a next id of
        // 0x1010, so it returns false. Checking starts only after a record with more than four
        // references, and it succeeds early after 1000 such records.
        FieldInfo.setPointerSize(pointerSize);
        int nonZeroFields = 0;
        long lastId = 0L;
        long instSize = 0L;
        long[] tmp = new long[2];
        for (HeapRecord r : (Iterable<HeapRecord>) heapIndex.allRecords()) {
            long id = r.readId(pagedFile, this.idSize);
            // lastId and instSize belong to the previous record, so each record is checked against
            // its predecessor.
            if (nonZeroFields > 0 && id > lastId && lastId + instSize > id) {
                return false;
            }
            lastId = id;
            computeSize(r, pointerSize, headerSize, (byte) 8, tmp);
            instSize = tmp[0];
            if (tmp[1] > 4) {
                nonZeroFields++;
            }
            if (nonZeroFields >= 1000) {
                return true;
            }
        }
        return true;
    }

    /**
     * Writes the aligned size of a record to tmp[0], and to tmp[1] its reference field count or
     * its object array length. Example: an object array of length 3 with pointer 4 and header 12
     * is 12 + 12 + 4 = 28, which aligns to 32. Primitive arrays report 0 references.
     */
    private static void computeSize(HeapRecord rec, byte pointerSize, byte headerSize, byte alignment, long[] tmp) {
        int offs = 0;
        long size = 0;
        long nonZeroFields = 0;
        if (rec instanceof InstanceRecord) {
            InstanceRecord ir = (InstanceRecord) rec;
            ClassInfo classInfo = ir.getClassInfo();
            for (FieldInfo f : classInfo.getInstanceFields()) {
                offs += f.getSize();
                if (f.isReference()) {
                    ++nonZeroFields;
                }
            }
            offs += headerSize;
            size = HeapSnapshot.align(offs, alignment);
        } else if (rec instanceof ObjectArrayRecord) {
            ObjectArrayRecord oar = (ObjectArrayRecord) rec;
            size = HeapSnapshot.align((long) pointerSize * oar.length + headerSize + 4L, alignment);
            nonZeroFields = oar.length;
        } else if (rec instanceof PrimitiveArrayRecord) {
            PrimitiveArrayRecord jar = (PrimitiveArrayRecord) rec;
            size = HeapSnapshot.align((long) jar.getClassInfo().elementSize * jar.length + headerSize + 4L, alignment);
        }
        tmp[0] = size;
        tmp[1] = nonZeroFields;
    }

    /**
     * A slot holds either a stub or a ClassInfo; in both cases the counters to update are
     * returned.
     */
    private HeapObject getEntryAt(int idx) {
        Object result = classesByIndex.get(idx);
        if (result instanceof ClassInfo) {
            return ((ClassInfo) result).getStats();
        }
        return (HeapObject) result;
    }
}
