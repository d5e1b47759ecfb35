/*
 * Selects the instance classes worth a duplicate scan and splits them into partitions, each a
 * DupScanner that compares whole object contents as byte arrays. partition filters the classes,
 * groups them with partitionClasses using the partition count, dump file length and cache size,
 * and builds one scanner per group. All scanners from one call share a single AtomicInteger
 * starting at 1 and create their records through DecayCounter::new.
 */
package com.beltarex.scan;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import com.beltarex.analysis.DecayCounter;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.FieldType;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.license.ProblemSink;

/**
 * One partition of the duplicate scan over instance classes: equal field contents are equal objects.
 * Strings, boxed numbers, direct buffers, string builders and collections have scans of their own.
 */
final class InstanceScanner extends DupScanner {

    static InstanceScanner[] partition(final HeapAnalysis context, final ProblemSink config) {
        final long minSize = threshold(context);
        final HeapSnapshot snapshot = context.snapshot;
        final ClassInfo[] types;

        // A class passes only if it is not an array, is neither excluded nor tracked, has a
        // shallow size strictly above the threshold, and is neither the string class nor of the
        // boxed number, direct buffer or string builder kinds. With no such class the scan has no
        // partitions.
        if ((types = Arrays.stream(context.classStats).map(stat -> stat.classInfo).filter(c -> !c.isArray() && !c.excluded && !c.isTracked()
                && c.getStats().shallowSize > minSize && c != snapshot.stringClass && c.fieldType != FieldType.BOXED_NUM
                && c.fieldType != FieldType.DIRECT_BB && c.fieldType != FieldType.STRING_BUILDER_OR_BUFFER).toArray(ClassInfo[]::new)).length == 0) {
            return new InstanceScanner[0];
        }

        final ClassInfo[][] groups = partitionClasses(types, config.partitionCount, snapshot.dumpFile.fileLength, snapshot.dumpFile.cacheBytes);
        final InstanceScanner[] parts = new InstanceScanner[groups.length];
        // The counter is shared by every partition instead of being made per scanner.
        final AtomicInteger counter = new AtomicInteger(1);

        for (int i = 0; i < groups.length; ++i) {
            parts[i] = new InstanceScanner(groups[i], context, minSize, config, i, counter, DecayCounter::new);
        }

        return parts;
    }

    private InstanceScanner(final ClassInfo[] classes, final HeapAnalysis context, final long minSize, final ProblemSink config, final int part, final AtomicInteger counter, final RecordFactory factory) {
        super(classes, context, minSize, config, part, counter, factory);
    }

    @Override protected final boolean shouldTrack(final ClassInfo classInfo) {
        return !classInfo.isArray();
    }

    @Override protected final boolean matchesEntry(final ObjEntry key, final Object obj) {
        // Both sides are raw field contents, so two objects match only when every byte of their
        // fields is equal.
        return Arrays.equals((byte[]) key.obj.readContents(), (byte[]) obj);
    }

    @Override protected final boolean matchesObject(final HeapRecord record, final Object obj) {
        return Arrays.equals((byte[]) record.readContents(), (byte[]) obj);
    }

    @Override protected final long computeSaving(final ClassInfo classInfo, final int slot, final HeapRecord obj) {
        // The saving is the slot's remaining count times the instance size: 3 remaining of a
        // 24-byte class give 72 bytes.
        return (long) this.remaining[slot] * classInfo.instanceSize;
    }
}
