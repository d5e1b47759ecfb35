/*
 * Accounts for one String instance during the second scan phase and returns its size. Each String
 * is counted together with its backing array, at most once per array. The String is reported as
 * high self memory, counted in the humongous statistics when it exceeds half a region, and matched
 * against the duplicate-string groups indexed by unique id at construction.
 */
package com.beltarex.scan;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import com.beltarex.analysis.DecayCounter;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.HeapObject;
import com.beltarex.analysis.IndexedDecay;
import com.beltarex.collect.PathNode;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.PrimitiveArrayRecord;
import com.beltarex.heap.StringReader;

import java.util.Iterator;

/**
 * Records the size of Strings together with their live backing array, reporting large Strings
 * and Strings that belong to a group of duplicates.
 */
final class InstanceVisitor {
    private final HeapScanner phaseTwo;
    private final HeapAnalysis context;
    private final Int2ObjectOpenHashMap index;
    private final StringReader stringReader;
    private final int baseSize;
    private final ClassInfo stringClass;
    private final HeapObject stats;
    private final int halfRegion;

    InstanceVisitor(final HeapSnapshot snapshot, final HeapAnalysis context, final HeapScanner scanner) {
        this.context = context;
        this.phaseTwo = scanner;

        this.index = new Int2ObjectOpenHashMap(context.dupStrings.duplicateValues());

        final Iterator iterator = context.dupStrings.duplicates.iterator();

        while (iterator.hasNext()) {
            final DecayCounter decay = (IndexedDecay) iterator.next();

            this.index.put(decay.uniqueId, decay);
        }

        this.stringReader = snapshot.stringReader;
        this.stringClass = snapshot.stringClass;
        this.baseSize = this.stringClass.instanceSize;
        this.stats = this.stringClass.getStats();
        // Sizes above half a region are treated as humongous below.
        this.halfRegion = this.context.jvmInfo().regionSize / 2;
    }

    final long recordString(final InstanceRecord object, final PathNode parent) {
        long size = this.baseSize;
        PrimitiveArrayRecord backing;
        boolean backingCounted = false;

        // tryMark lets only the first String to reach a shared backing array count it, so the
        // array's size is added to just one String.
        if ((backing = this.stringReader.findValueRecord(object)) != null && backing.tryMark()) {
            this.phaseTwo.countObject(backing, true, parent, backing.getGeneration());
            backingCounted = true;
            size += backing.getSize();
        }

        this.context.clusters.addHighSelfMem(object, size, parent);
        this.stats.implInclusiveSize.addAndGet(size);

        if (size > this.halfRegion) {
            // Rounds the size up to a multiple of 2 * halfRegion and keeps the difference; with
            // halfRegion 1024 and size 3000 the unit is 2048, the rounded size is 4096 and the
            // padding is 1096.
            final long padding = (size + 2L * this.halfRegion - 1) / (2L * this.halfRegion) * 2L * this.halfRegion - size;

            this.context.clusters.addHumongousObject(object, padding, parent);

            // The three humongous counters are updated together under the stats lock, while
            // implInclusiveSize above is atomic on its own.
            synchronized (this.stats) {
                ++this.stats.humongousCount;
                this.stats.humongousSize += size;
                this.stats.humongousOverhead += padding;
            }
        }

        final IndexedDecay group;
        final long totalSize;

        // Strings not in any duplicate group stop here with their size.
        if ((group = (IndexedDecay) this.index.get(object.getUniqueId())) == null) {
            return size;
        }

        synchronized (group) {
            totalSize = group.decay();
        }

        // backingCounted shows whether this String's visit was the one that counted the backing
        // array.
        this.context.clusters.addDupStrings(group.index, totalSize, backingCounted, parent);

        return size;
    }
}
