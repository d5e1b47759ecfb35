/*
 * Completes the analysis after the heap walk. collect adds up the live totals, then walks the
 * subtree of each root path to leave retained sizes on path nodes and classes, and records the
 * roots that reach a finalizer referent. It then sorts the roots and duplicate summaries largest
 * first and stores the size the live heap would take with 4-byte references. retain and enter
 * share four parallel stacks and the onPath set of classes on the current path. compressedSize
 * reads the liveBytes total that collect has already summed.
 */
package com.beltarex.scan;

import it.unimi.dsi.fastutil.booleans.BooleanArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import com.beltarex.analysis.Allocation;
import com.beltarex.analysis.ClusterSummary;
import com.beltarex.analysis.DecayCounter;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.HeapObject;
import com.beltarex.collect.FieldPath;
import com.beltarex.collect.GCRootPath;
import com.beltarex.collect.PathNode;
import com.beltarex.collect.SelfPath;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.FieldInfo;
import com.beltarex.heap.HeapSnapshot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * What is left after the walk: root paths sorted by retained size, live totals, objects awaiting
 * finalization, retained size per class and the heap size with compressed references.
 */
final class ResultCollector {
    private final HeapAnalysis context;
    private final FinalizerCounter finalizers = new FinalizerCounter();
    /**
     * Holds the classes that have an outermost node on the current path; enter adds a class and
     * retain removes it when that node is popped.
     */
    private final HashSet<ClassInfo> onPath = new HashSet<>();
    /**
     * Bytes under Finalizer referent fields, summed over all roots; collect compares it before and
     * after each root.
     */
    private long referentBytes;

    ResultCollector(final HeapAnalysis context) {
        this.context = context;
    }

    final void collect() {
        final HeapAnalysis ctx = this.context;
        final List<GCRootPath> roots = ctx.rootPaths;
        final List<GCRootPath> finalizable = new ArrayList<>();

        // The four buckets are summed first, because compressedSize starts from liveBytes.
        for (int g = 0; g < 4; g++) {
            ctx.liveCount += ctx.liveCountAt(g);
            ctx.liveBytes += ctx.liveBytesAt(g);
        }

        for (final GCRootPath root : roots) {
            final long before = this.referentBytes;

            retain(root, root.isRealRoot()); // leaves the retained size on each path node

            // A root counts as awaiting finalization when its walk added referent bytes.
            if (this.referentBytes > before) {
                finalizable.add(root);
            }
        }

        // Sorted only after every retain call has run, largest getShallowSize first.
        roots.sort((a, b) -> Long.compare(b.getShallowSize(), a.getShallowSize()));
        finalizable.sort((a, b) -> Long.compare(b.getShallowSize(), a.getShallowSize()));
        ctx.finalizableCount = this.finalizers.referentCount;
        ctx.finalizableBytes = this.referentBytes;
        ctx.objectsAwaitingFinalization = finalizable;

        // The class's live sizes are added on top of what retain already put into retainedSize.
        for (final HeapObject stats : ctx.classStats) {
            for (int g = 0; g < 4; g++) {
                stats.retainedSize += stats.liveSizes[g];
            }
        }

        ctx.compressedOopsSize = compressedSize();

        // the report lists duplicates by waste
        for (final ClusterSummary dups : new ClusterSummary[] {ctx.dupObjects, ctx.dupObjectArrays, ctx.dupLists}) {
            if (dups != null) {
                ((List<Allocation>) dups.classes).sort((a, b) -> Long.compare(b.bytes, a.bytes));
                ((List<DecayCounter>) dups.duplicates).sort((a, b) -> Long.compare(b.initialValue, a.initialValue));
            }
        }
    }

    // the size under a root, walked without recursion (paths can be as deep as the heap's chains);
    // each subtree is added to the class of its outermost node of that class
    private long retain(final GCRootPath root, final boolean live) {
        final ArrayList<PathNode> nodes = new ArrayList<>();
        final LongArrayList sizes = new LongArrayList();
        final IntArrayList next = new IntArrayList();
        final BooleanArrayList outermost = new BooleanArrayList();

        // enter pushes the root; each loop pass then either descends to the next child or pops the
        // top.
        enter(root, live, nodes, sizes, next, outermost);

        while (true) {
            final int top = nodes.size() - 1;
            final PathNode node = nodes.get(top);
            final PathNode[] children = node.getChildren();
            int i = next.getInt(top);

            // Null and SelfPath children are skipped, so a self node is never pushed and keeps its
            // own size.
            while (i < children.length && (children[i] == null || children[i] instanceof SelfPath)) {
                i++;
            }

            if (i < children.length) {
                // The resume index is stored before descending, so the next visit to this level
                // starts at the following child.
                next.set(top, i + 1);
                enter(children[i], live, nodes, sizes, next, outermost);
                continue;
            }

            final long size = sizes.getLong(top);

            // a path's node holds what it retains; its self nodes keep the sizes of its own objects
            node.addSizeOnly(size - node.getShallowSize(), 0);

            // Only the outermost node of a class adds to its retainedSize. For A → B → A the inner
            // A's bytes are already inside the outer A's size, so counting both would double them.
            // Removing the class here lets a later sibling subtree count again.
            if (outermost.getBoolean(top)) {
                this.onPath.remove(node.classInfo);
                node.classInfo.getStats().retainedSize += size;
            }

            if (node instanceof FieldPath && node.classInfo.name.equals("java.lang.ref.Finalizer") && ((FieldPath) node).getField().name.equals("referent")) {
                this.referentBytes += size;
            }

            nodes.remove(top);
            sizes.removeLong(top);
            next.removeInt(top);
            outermost.removeBoolean(top);

            if (top == 0) {
                return size;
            }

            // The popped subtree's size joins its parent's running total, which began at the
            // parent's shallow size.
            sizes.set(top - 1, sizes.getLong(top - 1) + size);
        }
    }

    private void enter(final PathNode node, final boolean live, final ArrayList<PathNode> nodes, final LongArrayList sizes,
                       final IntArrayList next, final BooleanArrayList outermost) {
        this.finalizers.accept(node);
        nodes.add(node);
        sizes.add(node.getShallowSize());
        next.add(0);
        // With live false the set is never touched, so roots that are not real add nothing to
        // class retained sizes. onPath.add is false when the class is already on the path.
        outermost.add(live && node.classInfo != null && this.onPath.add(node.classInfo));
    }

    // live bytes with 4-byte references; 0 where references are 4 bytes already
    private long compressedSize() {
        final HeapSnapshot snapshot = this.context.snapshot;
        long size = this.context.liveBytes;

        if (snapshot.pointerSize != 8) {
            return 0;
        }

        for (final HeapObject stats : this.context.classStats) {
            final ClassInfo cls = stats.classInfo;
            int live = 0;

            for (int g = 0; g < 4; g++) {
                live += stats.liveCounts[g];
            }

            if (live == 0) {
                continue;
            }

            if (cls.isObjectArray()) {
                // Each element of an object array loses 4 bytes. The average length is scaled to
                // the live count, multiplying before dividing: totalLength 100 over count 10 with
                // 4 live removes 160 bytes.
                size -= 4L * stats.totalLength * live / stats.count;
            } else if (!cls.isArray()) {
                long narrow = 12; // header with a narrow class pointer

                for (final FieldInfo f : cls.getInstanceFields()) {
                    narrow += f.isReference() ? 4 : f.getSize();
                }

                // The saving per live instance is instanceSize minus the aligned narrow layout;
                // two references and an int give 12 + 4 + 4 + 4 = 24 bytes before alignment.
                // Primitive arrays are left unchanged.
                size -= (long) live * (cls.instanceSize - HeapSnapshot.align(narrow, snapshot.alignment));
            }
        }

        return size;
    }
}
