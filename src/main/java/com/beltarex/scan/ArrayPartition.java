/*
 * Selects object-array classes whose shallow size exceeds the threshold, splits them into groups
 * and builds one partition per group that supplies the comparison and saving rules the DupScanner
 * base applies. partition() filters the class stats, hands the survivors to partitionClasses, and
 * builds each partition with one shared AtomicInteger starting at 1 and a CachedDecay factory.
 * Each partition keeps a running element total per class, seeded from the class stats and reduced
 * as computeSaving is called. Arrays are compared as chunked byte contents through ArrayCompare.
 */
package com.beltarex.scan;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import com.beltarex.analysis.CachedDecay;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.HeapObject;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.ObjectArrayRecord;
import com.beltarex.util.ArrayCompare;
import com.beltarex.license.ProblemSink;

/**
 * One partition of the duplicate scan over array classes, each covering a group of classes.
 */
final class ArrayPartition extends DupScanner {
    /**
     * Indexed by the same slot as the classes passed in; starts at each class's total array length
     * and drops by one array's length on each computeSaving call.
     */
    private long[] remainingElements;
    private final int refScale;
    private final int fieldScale;

    static ArrayPartition[] partition(final HeapAnalysis context, final ProblemSink config) {
        final long minSize = threshold(context);
        final HeapObject[] stats = context.classStats;
        final ClassInfo[] types;

        // Keeps only classes that are object arrays, are not excluded and have a shallow size
        // strictly above the threshold; when none remain, no partitions are built and
        // partitionClasses is not called.
        if ((types = Arrays.stream(stats).filter(stat -> stat.classInfo.isObjectArray() && !stat.classInfo.excluded && stat.shallowSize > minSize).map(stat -> stat.classInfo).toArray(ClassInfo[]::new)).length == 0) {
            return new ArrayPartition[0];
        }

        final ClassInfo[][] groups = partitionClasses(types, config.partitionCount, context.snapshot.dumpFile.fileLength, context.snapshot.dumpFile.cacheBytes);
        final ArrayPartition[] parts = new ArrayPartition[groups.length];
        final AtomicInteger counter = new AtomicInteger(1);

        for (int i = 0; i < groups.length; ++i) {
            parts[i] = new ArrayPartition(groups[i], context, minSize, config, i, counter, CachedDecay::new);
        }

        return parts;
    }

    private ArrayPartition(final ClassInfo[] classes, final HeapAnalysis context, final long minSize, final ProblemSink config, final int part, final AtomicInteger counter, final RecordFactory factory) {
        super(classes, context, minSize, config, part, counter, factory);
        final int length = classes.length;

        this.remainingElements = new long[length];

        for (int i = 0; i < length; ++i) {
            this.remainingElements[i] = classes[i].getStats().totalLength;
        }

        this.refScale = context.snapshot.pointerSize;
        this.fieldScale = context.snapshot.pointerSize;
    }

    // region partition policy

    @Override protected final boolean shouldTrack(final ClassInfo classInfo) {
        return classInfo.isObjectArray();
    }

    @Override protected final boolean matchesEntry(final ObjEntry key, final Object obj) {
        // Both sides must hold byte[][] contents, or the casts throw ClassCastException.
        return ArrayCompare.chunksEqual((byte[][]) key.obj.readContents(), (byte[][]) obj);
    }

    @Override protected final boolean matchesObject(final HeapRecord record, final Object obj) {
        return ArrayCompare.chunksEqual((byte[][]) record.readContents(), (byte[][]) obj);
    }

    @Override protected final long computeSaving(final ClassInfo classInfo, final int slot, final HeapRecord obj) {
        final int length = ((ObjectArrayRecord) obj).length;

        this.remainingElements[slot] -= length;

        // With both scales equal to the pointer size, the result is pointer size times (remaining
        // count plus remaining elements); for example 3 remaining, 40 elements left and 8-byte
        // pointers gives 3*8 + 40*8 = 344. The 1L makes the first product long.
        return 1L * this.remaining[slot] * this.refScale + this.remainingElements[slot] * this.fieldScale;
    }

    // endregion
}
