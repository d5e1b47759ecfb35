/*
 * Per-object visitor for the second scan phase, where each record method returns the size it
 * attributes to the object. start() must run before any record method: it reads the region size
 * and builds the string visitor, the duplicate dispatchers, the optional duplicate-array checker
 * and the direct-buffer resolver. finish() then stores the duplicate-array results. The record
 * methods add sizes to the class stats and report high self memory. They sort collections and
 * arrays into shape kinds with an estimated saving and account humongous padding. Shape counts and
 * savings are kept in the class's ArrayHeapObject under its lock and reported to the clusters.
 */
package com.beltarex.scan;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import com.beltarex.analysis.ArrayHeapObject;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.HeapObject;
import com.beltarex.analysis.ShapeKind;
import com.beltarex.collect.PathNode;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.FieldType;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.ObjectArrayRecord;
import com.beltarex.heap.PrimitiveArrayRecord;
import com.beltarex.heap.StringBuilderReader;
import com.beltarex.license.ProblemSink;
import com.beltarex.traversal.CollectionUtils;
import com.beltarex.traversal.Walkable;

import java.util.Iterator;

/**
 * Analyses individual heap objects during the scan pass, attributing shallow sizes,
 * recognising containers, direct buffers, and strings.
 * Keeps per-scan state (snapshot, index, handler tables) for the duration of a scan.
 */
final class ObjectWalker {
    private final HeapSnapshot snapshot;
    private final HeapAnalysis context;
    private final ProblemSink config;
    private final StringBuilderReader builderReader;
    /**
     * Set in start(); until then both region values are 0.
     */
    private int halfRegion;
    private int regionSize;
    private HeapScanner phaseTwo;
    private InstanceVisitor stringVisitor;
    private EntryDispatcher dupPrimitiveArrays;
    private EntryDispatcher dupOtherObjects;
    private DupAnalyzer duplicateChecker;
    private DirectBufferResolver directBuffers;

    ObjectWalker(final HeapSnapshot snapshot, final HeapAnalysis context, final ProblemSink config) {
        this.snapshot = snapshot;
        this.context = context;
        this.config = config;
        builderReader = snapshot.stringBuilderReader;
    }

    // region Preparation Phase

    final void start(final HeapScanner scanner) {
        this.regionSize = this.context.jvmInfo().regionSize;
        this.halfRegion = this.regionSize / 2;
        this.phaseTwo = scanner;

        this.stringVisitor = new InstanceVisitor(this.snapshot, this.context, scanner);
        this.dupPrimitiveArrays = new EntryDispatcher(this.context.dupPrimitiveArrays, this.context.clusters::addDupPrimitiveArray);

        // Without duplicate-object data there is no dispatcher, and recordInstance skips the
        // lookup.
        if (this.context.dupObjects != null) {
            this.dupOtherObjects = new EntryDispatcher(this.context.dupObjects, this.context.clusters::addDupOtherObject);
        }

        if (this.context.dupObjectArrays != null) {
            this.duplicateChecker = new DupAnalyzer(this.context);
        }

        this.directBuffers = new DirectBufferResolver(this.snapshot);
    }

    final void finish() {
        if (this.duplicateChecker != null) {
            this.duplicateChecker.storeResults(this.config);
        }
    }

    // endregion

    // region Visitor Methods

    final int recordInstance(final InstanceRecord object, final PathNode parent) {
        final ClassInfo cls = object.getClassInfo();
        // The size is narrowed to int for both the return value and the stats.
        final int size = (int) object.getSize();
        final HeapObject stats = cls.getStats();
        final long[] bufSizes;
        final long max;

        stats.implInclusiveSize.addAndGet(size);
        this.context.clusters.addHighSelfMem(object, size, parent);

        if (cls.fieldType == FieldType.BOXED_NUM) {
            // Instance size plus one pointer minus the boxed value's size; for example 16 + 8 - 4
            // = 20.
            final int boxedSize = cls.instanceSize + this.snapshot.pointerSize - cls.getBoxedValueSize();

            this.context.clusters.addBoxedNumber(object, boxedSize, parent);
        } else if (cls.fieldType == FieldType.DIRECT_BB) {
            // The larger of capacity and native size is -1 only when both are unknown; a zeroSizes
            // result gives 0, which is still recorded and reported.
            if ((max = Math.max((bufSizes = this.directBuffers.readSizes(object))[0], bufSizes[1])) != -1) {
                this.context.recordDirectBuffer(bufSizes);
                this.context.clusters.addDirectBuffer(object, max, parent);
            } else {
                // Unknown buffers are recorded as zero sizes.
                this.context.recordDirectBuffer(DirectBufferResolver.zeroSizes);
            }
        } else if (this.dupOtherObjects != null) {
            // Duplicate-object lookup is done only for instances that are neither boxed numbers
            // nor direct buffers.
            this.dupOtherObjects.recordIfTracked(object, parent);
        }

        return size;
    }

    final long recordString(final InstanceRecord object, final PathNode parent) {
        return this.stringVisitor.recordString(object, parent);
    }

    final long recordStringBuffer(final InstanceRecord object, final PathNode parent) {
        final ClassInfo cls = object.getClassInfo();
        final HeapValue[] fieldData = object.readFields();
        long size = cls.instanceSize;
        PrimitiveArrayRecord value;
        PrimitiveArrayRecord toString;
        HeapObject stats;

        // tryMark lets the value array be counted for only the first holder that reaches it.
        if ((value = this.builderReader.findValueArray(fieldData)) != null && value.tryMark()) {
            this.phaseTwo.countObject(value, true, parent, value.getGeneration());
            size += value.getSize();
        }

        // The cached toString array is looked up only for StringBuffer, not for other builder
        // classes.
        if (cls.name.equals("java.lang.StringBuffer") && (toString = this.builderReader.findCachedValue(fieldData)) != null && toString.tryMark()) {
            this.phaseTwo.countObject(toString, true, parent, toString.getGeneration());
            size += toString.getSize();
        }

        (stats = cls.getStats()).implInclusiveSize.addAndGet(size);
        this.context.clusters.addHighSelfMem(object, size, parent);
        recordPadding(object, size, parent, stats);

        return size;
    }

    final long recordCollection(final Walkable walkable, final PathNode parent, final int nulls) {
        final InstanceRecord object = walkable.getObject();
        final ClassInfo cls = object.getClassInfo();
        final long implSize = walkable.getImplSize();
        ArrayHeapObject arrayStats;
        ObjectArrayRecord arrayContainer;
        ShapeKind shape = null;
        long saving = 0L;
        int elementCount;

        this.context.clusters.addHighSelfMem(object, implSize, parent);

        // Lists backed by an object array are passed to the duplicate checker along with their
        // implementation size.
        if (this.duplicateChecker != null && walkable.isObjectBased() && (arrayContainer = CollectionUtils.asObjectArray(walkable)) != null) {
            this.duplicateChecker.countArrayBasedList(object, arrayContainer, implSize, parent);
        }

        // The first matching shape by element count is used; empty and single-element collections
        // count their whole implementation size as the saving.
        if ((elementCount = walkable.getSize()) == 0) {
            shape = ShapeKind.EMPTY;
            saving = implSize;
        } else if (elementCount == 1) {
            shape = ShapeKind.SINGLE_ELEM;
            saving = implSize;
        } else if (elementCount <= 4) {
            shape = ShapeKind.SMALL;
            final boolean pairBased = walkable.isPairBased();

            // The saving is whatever exceeds one aligned pointer plus an aligned array of the
            // elements. With 8-byte pointers and alignment 8, three plain elements cost 8 + 24 =
            // 32, and pair-based ones cost 8 + 48 = 56.
            saving = implSize -
                    (HeapSnapshot.align(this.snapshot.pointerSize, this.snapshot.alignment) + HeapSnapshot.align(this.snapshot.pointerSize * elementCount * (pairBased ? 2 : 1), this.snapshot.alignment));
        } else {
            final int capacity;

            // Sparse means the capacity is at least three times the element count; capacity 16
            // with 5 elements passes (5 <= 5) and saves 11 * pointer size * stride.
            if ((capacity = walkable.getCapacity()) > 0 && elementCount <= capacity / 3) {
                shape = ShapeKind.SPARSE;
                saving = (long) (capacity - elementCount) * this.snapshot.pointerSize * walkable.getStride();
            }
        }

        // Tested only when no shape was found above, and only for object-based collections; 20
        // elements with 6 nulls qualifies because 6 > 5.
        if (shape == null && walkable.isObjectBased() && nulls > elementCount / 4) {
            shape = ShapeKind.MANY_NULLS;
            saving = (long) nulls * this.snapshot.pointerSize * walkable.getStride();
        }

        (arrayStats = (ArrayHeapObject) cls.getStats()).implInclusiveSize.addAndGet(implSize);

        if (shape != null) {
            // Count, kind count and kind size are updated together under the stats lock, while
            // implInclusiveSize is atomic on its own.
            synchronized (arrayStats) {
                arrayStats.elementCount++;
                arrayStats.kindCounts[shape.ordinal()]++;
                arrayStats.kindSizes[shape.ordinal()] += saving;
            }

            this.context.clusters.addBadCollection(object, shape, saving, parent);
        }

        return implSize;
    }

    final long recordRefArray(final ObjectArrayRecord array, final int[] elements, final PathNode parent) {
        final ClassInfo cls = array.getClassInfo();
        final long size = array.getSize();
        final HeapObject stats = cls.getStats();
        final ArrayHeapObject arrayStats;
        ShapeKind shape = null;
        long saving = 0L;
        int length;

        this.context.clusters.addHighSelfMem(array, size, parent);
        recordPadding(array, size, parent, stats);

        // Arrays whose class is not an object array count only their size, with no shape or
        // duplicate check.
        if (!cls.isObjectArray()) {
            stats.implInclusiveSize.addAndGet(size);

            return size;
        }

        if (this.duplicateChecker != null) {
            this.duplicateChecker.countDuplicate(array, parent);
        }

        if ((length = elements.length) == 0) {
            shape = ShapeKind.LEN_ZERO;
            saving = size;
        } else if (length == 1) {
            shape = ShapeKind.LEN_ONE;
            saving = size;
        } else {
            // Ids equal to 0 are treated as empty slots when classifying the array.
            int nonzero = 0;

            for (final int id : elements) {
                if (id != 0) {
                    ++nonzero;
                }
            }

            if (nonzero == 0) {
                shape = ShapeKind.EMPTY;
                saving = size;
            } else if (nonzero == 1) {
                shape = ShapeKind.SINGLE_ELEM;
                saving = size;
            } else if (length - nonzero > this.config.sparsePercent / 100.0 * length) {
                shape = ShapeKind.SPARSE;
                saving = (length - nonzero) * this.snapshot.pointerSize;
            }
        }

        // Only arrays with a positive saving are marked, so a sparse array with a zero saving
        // stays unmarked.
        if (saving > 0) {
            array.markBadShape();
        }

        (arrayStats = (ArrayHeapObject) stats).implInclusiveSize.addAndGet(size);

        if (shape != null) {
            synchronized (arrayStats) {
                arrayStats.elementCount++;
                arrayStats.kindCounts[shape.ordinal()]++;
                arrayStats.kindSizes[shape.ordinal()] += saving;
            }

            this.context.clusters.addBadObjArray(array, shape, saving, parent);
        }

        return size;
    }

    final long recordPrimArray(final PrimitiveArrayRecord array, final PathNode parent) {
        final ClassInfo cls = array.getClassInfo();
        final long size = array.getSize();
        final int length;
        final int[] zeroStats;
        ArrayHeapObject arrayStats;
        ShapeKind shape = null;
        long saving = 0L;

        // High self memory is reported only for classes whose report level is above 0.
        if ((arrayStats = (ArrayHeapObject) cls.getStats()).reportLevel > 0) {
            this.context.clusters.addHighSelfMem(array, size, parent);
        }

        // The duplicate lookup, padding and shape checks run for every primitive array, whatever
        // its report level.
        this.dupPrimitiveArrays.recordIfTracked(array, parent);
        recordPadding(array, size, parent, arrayStats);

        if ((length = array.length) == 0) {
            shape = ShapeKind.LEN_ZERO;
            saving = size;
        } else if (length == 1) {
            shape = ShapeKind.LEN_ONE;
            saving = size;
        } else {
            // Tests run in order (all zero, trailing zeros, sparse, zero high bits) and the first
            // match wins; index 0 of the stats equal to the length means every element is zero.
            if ((zeroStats = array.countZeroStats())[0] == length) {
                shape = ShapeKind.EMPTY;
                saving = size;
            } else if (zeroStats[0] > this.config.trailingZeroPercent / 100.0 * length) {
                shape = ShapeKind.TRAIL_ZEROES;
                saving = zeroStats[0] * array.getClassInfo().elementSize;
            } else if (zeroStats[1] > this.config.sparsePercent / 100.0 * length) {
                shape = ShapeKind.SPARSE;
                saving = zeroStats[1] * array.getClassInfo().elementSize;
            } else if (zeroStats[2] > this.config.zeroHighPercent / 100.0 * length) {
                shape = ShapeKind.ZERO_HIGH_BITS;
                // Counts half an element's size for each element whose high bits are zero.
                saving = (zeroStats[2] * array.getClassInfo().elementSize) / 2;
            }
        }

        if (saving > 0) {
            array.markBadShape();
        }

        arrayStats.implInclusiveSize.addAndGet(size);

        if (shape != null) {
            synchronized (arrayStats) {
                arrayStats.elementCount++;
                arrayStats.kindCounts[shape.ordinal()]++;
                arrayStats.kindSizes[shape.ordinal()] += saving;
            }

            this.context.clusters.addBadPrimitiveArray(array, shape, saving, parent);
        }

        return size;
    }

    final void recordWeakHashMap(final InstanceRecord object, final IntArrayList keyIds, final IntArrayList valueIds, final PathNode parent) {
        // The key ids are put in a set so each value and field can be checked for a key in
        // constant time.
        final IntSet keySet = new IntOpenHashSet(keyIds);
        int[] keys = null;
        int keyCount = 0;
        long saving = 0L;

        // Null values are skipped. A value that is itself a key saves twice the key's size. Any
        // other value, unless it is of the weak-ref-or-collection field type, has its reference
        // fields or elements scanned for keys.
        for (final Iterator iterator = valueIds.listIterator(0); iterator.hasNext(); ) {
            final int valueId;

            if ((valueId = (int) iterator.next()) == 0) {
                continue;
            }

            if (keySet.contains(valueId)) { // discovered a key that is target
                if (keys == null) {
                    // Holds up to three (key, holder, field index) triples, with -1 as the index
                    // when the value is the key itself; keyCount keeps counting past three.
                    keys = new int[9];
                }

                if (keyCount < 3) {
                    keys[keyCount * 3] = valueId;
                    keys[keyCount * 3 + 1] = valueId;
                    keys[keyCount * 3 + 2] = -1;
                }

                saving += 2L * this.snapshot.getRecord(valueId).getSize();
                ++keyCount;
            } else {
                final HeapRecord record;

                if ((record = this.snapshot.getRecord(valueId)).getClassInfo().fieldType == FieldType.WEAK_REF_OR_COLL) {
                    continue;
                }

                int[] fields = null;

                if (record instanceof InstanceRecord) {
                    fields = ((InstanceRecord) record).readReferenceIds();
                } else if (record instanceof ObjectArrayRecord) {
                    fields = ((ObjectArrayRecord) record).readIds();
                }

                if (fields != null) {
                    for (int index = 0; index < fields.length; ++index) {
                        final int field = fields[index];

                        if (keySet.contains(field)) { // discovered a key that is target
                            long totalSize = 0L;

                            if (keys == null) {
                                keys = new int[9];
                            }

                            if (keyCount < 3) {
                                keys[keyCount * 3] = field;
                                keys[keyCount * 3 + 1] = valueId;
                                keys[keyCount * 3 + 2] = index;
                            }

                            // Each matching field adds the holder's size again plus the key's
                            // size, so a holder with two key fields counts its own size twice.
                            totalSize += record.getSize();
                            totalSize += this.snapshot.getRecord(field).getSize();

                            saving += totalSize;
                            ++keyCount;
                        }
                    }
                }
            }
        }

        // Nothing is reported for a map whose values reach none of its keys.
        if (keyCount > 0) {
            this.context.recordBadWeakHashMap(keyCount, saving);
            this.context.clusters.addBadWeakHashMap(keyCount, keys, saving, parent);
        }
    }

    // endregion

    // region Helpers

    private void recordPadding(final HeapRecord record, long size, final PathNode parent, final HeapObject stats) {
        // Objects over half a region are padded up to a whole number of regions; with regionSize
        // 1024 and size 1500 the padding is 2048 - 1500 = 548.
        if (size > this.halfRegion) {
            final long saving = (size + this.regionSize - 1) / this.regionSize * this.regionSize - size;

            this.context.clusters.addHumongousObject(record, saving, parent);

            synchronized (stats) {
                stats.humongousCount++;
                stats.humongousSize += size;
                stats.humongousOverhead += saving;
            }
        }
    }

    // endregion
}
