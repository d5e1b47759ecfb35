/*
 * Runs the first phase of the scan in a fixed order: class totals, then pass 1 on a
 * SizeTallyThread while strings are scanned on the calling thread, then report levels, then passes
 * 3 and 4 with one thread per partition. Worker threads report progress through the volatile
 * counters and report failures through fail. After each join, check rethrows the first failure on
 * the calling thread. expected is the work estimate that getProgress divides by; countClasses sets
 * it and scanDuplicates raises it.
 */
package com.beltarex.scan;

import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.HeapObject;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.Cursor;
import com.beltarex.heap.FieldType;
import com.beltarex.heap.HeapIndex;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.license.ProblemSink;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Phase one of the scan: totals per class, then linear passes over the records that find
 * duplicate primitive arrays, strings, objects and object arrays.
 */
final class ScanState {
    final HeapIndex heap;
    final HeapAnalysis totals;
    private final HeapSnapshot snapshot;
    private final ProblemSink config;
    /**
     * These progress counters are written by the scanning threads and read by getProgress.
     */
    volatile int objectCount;
    volatile int pass3Count;
    volatile int pass4Count;
    private volatile int stringCount;
    private volatile long expected;
    /**
     * Holds the first failure from any thread, guarded by this object's lock.
     */
    private Throwable error;

    ScanState(final HeapSnapshot snapshot, final HeapAnalysis context, final ProblemSink config) {
        this.snapshot = snapshot;
        this.totals = context;
        this.config = config;
        this.heap = snapshot.heapIndex;
    }

    final void run() {
        countClasses();

        final ObjectArrayDedup dedup = new ObjectArrayDedup(this.snapshot, new AtomicInteger());
        final SizeTallyThread tally = new SizeTallyThread(this, "Linear scan pass 1", dedup);

        tally.start();
        // scanStrings runs while the tally thread is in pass 1; join and check come before the
        // dedup table is read.
        scanStrings();
        join(tally);
        check();
        // one pass-1 thread: the second table stays empty
        this.totals.dupPrimitiveArrays = dedup.mergeWith(new ObjectArrayDedup(this.snapshot, new AtomicInteger()));

        markClasses();
        scanDuplicates();
    }

    // header values, counts per kind, shallow bytes of the instance classes
    final void countClasses() {
        final HeapAnalysis context = this.totals;
        long arrays = this.snapshot.primitiveArrayCount + this.snapshot.objectArrayCount;

        context.pointerSize = this.snapshot.pointerSize;
        context.headerSize = this.snapshot.headerSize;
        context.instanceCount = this.snapshot.instanceCount;
        context.objectArrayCount = this.snapshot.objectArrayCount;
        context.primitiveArrayCount = this.snapshot.primitiveArrayCount;

        for (final HeapObject stats : context.classStats) {
            final ClassInfo cls = stats.classInfo;

            if (!cls.isArray()) {
                // Instance shallow size is count times instance size: 5000 instances of 24 bytes
                // give 120000.
                stats.shallowSize = (long) stats.count * cls.instanceSize;
                context.instanceBytes += stats.shallowSize;
            } else if (cls.fieldType == FieldType.CHAR_ARRAY && this.snapshot.stringReader.uncompressed) {
                // With uncompressed string storage, char arrays are taken out of the expected
                // work. For example, 10 primitive and 5 object arrays with 4 char arrays give 11,
                // plus the string count.
                arrays -= stats.count;
            }
        }

        this.expected = arrays + this.snapshot.stringClass.getStats().count;
    }

    final void scanStrings() {
        final StringDedup strings = new StringDedup(this.totals);
        final ClassInfo stringClass = this.snapshot.stringClass;

        for (final Cursor cursor = this.heap.instanceIds(); cursor.hasRemaining(); ) {
            final int id = cursor.advance();

            // Only instances of exactly the string class go to the string table, and each one
            // counts toward progress.
            if (this.heap.getType(id) == stringClass) {
                strings.addString((InstanceRecord) this.heap.getRecord(id));
                this.stringCount++;
            }
        }

        this.totals.dupStrings = strings.buildResult();
    }

    // large primitive array classes get their own high self-memory entries; -extra_classes are always listed
    final void markClasses() {
        // The byte threshold is derived from the total bytes of the analysis.
        final long minBytes = this.config.thresholdFor(this.totals.totalBytes());

        for (final HeapObject stats : this.totals.classStats) {
            if (stats.classInfo.isPrimitiveArray() && stats.shallowSize >= minBytes) {
                stats.reportLevel = 1;
            }
        }

        final String[] users = this.config.getUserClasses();

        if (users != null) {
            for (final String name : users) {
                // This is set after the array levels, so a listed class ends at level 2 even if it
                // was marked 1.
                this.snapshot.findClass(name).getStats().reportLevel = 2;
            }
        }
    }

    // passes 3 and 4: duplicate instances and object arrays, one thread per partition
    final void scanDuplicates() {
        final InstanceScanner[] instances = InstanceScanner.partition(this.totals, this.config);
        final ArrayPartition[] arrays = ArrayPartition.partition(this.totals, this.config);
        final ArrayList<Thread> threads = new ArrayList<>();
        long pending = 0;

        for (final HeapObject stats : this.totals.classStats) {
            // Classes with a dupSlot of 0 or more add their instance count to the expected work;
            // the partitions are built before this sum.
            if (stats.dupSlot >= 0) {
                pending += stats.count;
            }
        }

        this.expected += pending;

        for (int i = 0; i < instances.length; i++) {
            threads.add(new ScanPass3Thread(this, instances[i], i));
        }

        for (int i = 0; i < arrays.length; i++) {
            threads.add(new ScanPass4Thread(this, arrays[i], i));
        }

        threads.forEach(Thread::start);
        // All threads start before any join, so the partitions run together; check then rethrows
        // the first failure before results are collected.
        threads.forEach(ScanState::join);
        check();

        this.totals.dupObjects = DupScanner.collectResults(instances);
        this.totals.dupObjectArrays = DupScanner.collectResults(arrays);
    }

    final int getProgress() {
        final long all = this.expected;
        final long done = (long) this.objectCount + this.stringCount + this.pass3Count + this.pass4Count;

        // An estimate of zero or less gives 0; otherwise the result is the done percentage capped
        // at 100, so 500 done of 2000 gives 25.
        return all <= 0 ? 0 : (int) Math.min(100L, done * 100 / all);
    }

    final synchronized void fail(final Throwable error) {
        // Later failures are dropped; only the first reaches check.
        if (this.error == null) {
            this.error = error;
        }
    }

    private synchronized void check() {
        // Unchecked throwables pass through as they are; anything else is wrapped in a
        // RuntimeException.
        if (this.error instanceof RuntimeException) {
            throw (RuntimeException) this.error;
        } else if (this.error instanceof Error) {
            throw (Error) this.error;
        } else if (this.error != null) {
            throw new RuntimeException(this.error);
        }
    }

    private static void join(final Thread thread) {
        try {
            thread.join();
        } catch (InterruptedException e) {
            // An interrupted join surfaces as an unchecked exception on the calling thread.
            throw new RuntimeException(e);
        }
    }
}
