/*
 * Visits each heap record once, and tryMark keeps any record from being walked twice. The walk
 * starts from the GC roots, grouped by target, then takes the Finalizer and Cleaner referents
 * nothing else reached, then every still-unmarked record as garbage under one CachedRootPath. The
 * walk is iterative: push keeps a path node and chain length in a pool slot and the record's flag
 * index in ids at the same position, and walk pops them. visit hands each record to the
 * ObjectWalker by kind and pushes what it references. countObject adds sizes to the path tree and
 * to per-class live or garbage totals.
 */
package com.beltarex.scan;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.HeapObject;
import com.beltarex.collect.CachedRootPath;
import com.beltarex.collect.GCRootPath;
import com.beltarex.collect.PathNode;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.FieldType;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.ObjectArrayRecord;
import com.beltarex.heap.PrimitiveArrayRecord;
import com.beltarex.heap.Reference;
import com.beltarex.license.ProblemSink;
import com.beltarex.traversal.FilteringWalker;
import com.beltarex.traversal.PairWalker;
import com.beltarex.traversal.Walkable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Phase two of the scan: walks the objects reachable from the GC roots, then the unreachable ones,
 * building the reference path tree and handing each object to the ObjectWalker.
 * The pool slots are the walk stack: the path of each pending object and its length on a chained field.
 */
final class HeapScanner extends ObjectPool {
    /**
     * A self-chained field deeper than this many links is reported as a long reference chain.
     */
    private static final int LONG_CHAIN = 1000;
    private final HeapSnapshot snapshot;
    private final HeapAnalysis context;
    private final ObjectWalker walker;
    private final ClassInfo finalizerClass;
    private final ClassInfo cleanerClass;
    private final int cleanerReferentIndex;
    private final ClassInfo weakMapClass;
    /**
     * Parallel lists of each Finalizer or Cleaner referent and the path to it, walked only after
     * all roots so the referent field gets an object only if nothing else holds it.
     */
    private final ArrayList<HeapRecord> referents = new ArrayList<>();
    private final ArrayList<PathNode> referentPaths = new ArrayList<>();
    /**
     * Flag index of each pending record, at the same position as its pool slot; it grows by
     * doubling.
     */
    private int[] ids = new int[100];
    /**
     * Volatile so that a reader on another thread sees a recent count.
     */
    private volatile long visited;
    /**
     * Set once the root and referent walks are done; from then on countObject adds to the garbage
     * totals.
     */
    private boolean garbage;

    HeapScanner(final HeapSnapshot snapshot, final HeapAnalysis context, final ProblemSink config) {
        this.snapshot = snapshot;
        this.context = context;
        this.walker = new ObjectWalker(snapshot, context, config);
        this.finalizerClass = snapshot.findClass("java.lang.ref.Finalizer");
        final ClassInfo cleaner = snapshot.findClass("sun.misc.Cleaner");
        this.cleanerClass = cleaner != null ? cleaner : snapshot.findClass("jdk.internal.ref.Cleaner");
        // -1 when neither Cleaner class exists or it has no referent field, so no field index
        // matches it in pushFields.
        this.cleanerReferentIndex = this.cleanerClass == null ? -1 : this.cleanerClass.findFieldIndex("referent").orElse(-1);
        this.weakMapClass = snapshot.findClass("java.util.WeakHashMap");
    }

    final void scan() {
        final ArrayList<GCRootPath> roots = new ArrayList<>();
        // Groups roots by the index of their target in first-seen order, so an object held by
        // several roots gets one GCRootPath naming all of them.
        final Int2ObjectLinkedOpenHashMap<ArrayList<Reference>> byTarget = new Int2ObjectLinkedOpenHashMap<>();

        this.walker.start(this);

        for (final Reference root : this.snapshot.references) {
            byTarget.computeIfAbsent(this.snapshot.idToIndex(root.id), k -> new ArrayList<>()).add(root);
        }

        for (final Int2ObjectLinkedOpenHashMap.Entry<ArrayList<Reference>> entry : byTarget.int2ObjectEntrySet()) {
            final HeapRecord target = this.snapshot.getRecord(entry.getIntKey());

            // An object already reached from an earlier root is skipped, so each object belongs to
            // the first root path that reaches it.
            if (target.tryMark()) {
                final GCRootPath root = GCRootPath.of(entry.getValue(), this.snapshot);

                roots.add(root);
                walk(target, root);
            }
        }

        // referents of finalizers and cleaners that nothing else holds: the objects awaiting finalization,
        // the DirectByteBuffers that are garbage but for their cleaner
        for (int i = 0; i < this.referents.size(); i++) {
            // The list can grow during this loop, since a walked referent may lead to more
            // finalizers, so the size is read again on each pass.
            if (this.referents.get(i).tryMark()) {
                walk(this.referents.get(i), this.referentPaths.get(i));
            }
        }

        // Anything still unmarked here is unreachable from every root and referent.
        this.garbage = true;
        final CachedRootPath garbageRoot = new CachedRootPath(this.snapshot);

        for (final HeapRecord record : (Iterable<HeapRecord>) this.snapshot.heapIndex.allRecords()) {
            if (record.tryMark()) {
                walk(record, garbageRoot);
            }
        }

        // The garbage root goes last in the list, after all real roots.
        roots.add(garbageRoot);
        this.walker.finish();
        this.context.rootPaths = roots;
    }

    final void countObject(final HeapRecord record, final boolean implPart, final PathNode parent, final byte gen) {
        final long size = record.getSize();
        final HeapObject stats = record.getClassInfo().getStats();

        // a part of its owner adds to the owner's size, not to the objects on the path
        if (implPart) {
            parent.addSizeOnly(size, gen);
        } else {
            parent.addSize(size, gen);
        }

        synchronized (stats) {
            if (this.garbage) {
                stats.garbageCounts[gen]++;
                stats.garbageSizes[gen] += size;
            } else {
                stats.liveCounts[gen]++;
                stats.liveSizes[gen] += size;
            }
        }

        this.visited++;
    }

    final int getProgress() {
        // Whole percent of all records counted so far, capped at 100: 250 of 1000 gives 25.
        return (int) Math.min(100L, this.visited * 100 / this.snapshot.heapIndex.totalCount);
    }

    private void walk(final HeapRecord first, final PathNode path) {
        push(first, path, 0);

        // Depth-first: the last pushed record is visited next, and the loop ends when nextSlot is
        // back to 1.
        while (this.nextSlot > 1) {
            final PoolSlot slot = (PoolSlot) this.slots.get(--this.nextSlot);
            final PathNode node = slot.path;
            final int chain = slot.chain;

            // Path and chain are copied out before reset frees the slot for the pushes that visit
            // makes.
            slot.reset();
            // nextSlot was already decremented, so it indexes the flag index that pairs with the
            // popped slot.
            visit(this.snapshot.getRecord(this.ids[this.nextSlot]), node, chain);
        }
    }

    private void push(final HeapRecord record, final PathNode path, final int chain) {
        final PoolSlot slot = acquire();

        slot.path = path;
        slot.chain = chain;

        // ids keeps pace with the pool slots: 100, then 200, then 400 entries.
        if (this.nextSlot >= this.ids.length) {
            this.ids = Arrays.copyOf(this.ids, this.ids.length * 2);
        }

        this.ids[this.nextSlot++] = record.flagIndex;
    }

    private void visit(final HeapRecord record, final PathNode path, final int chain) {
        final ClassInfo cls = record.getClassInfo();
        final long self;

        if (record instanceof InstanceRecord) {
            final InstanceRecord object = (InstanceRecord) record;
            final Walkable walkable;

            // Strings, string builders and recognised collections each have their own walker call;
            // only a tracked class whose fields the registry can read is treated as a collection.
            if (cls == this.snapshot.stringClass) {
                self = this.walker.recordString(object, path);
            } else if (cls.fieldType == FieldType.STRING_BUILDER_OR_BUFFER) {
                self = this.walker.recordStringBuffer(object, path);
            } else if (cls.isTracked() && (walkable = this.context.collectionRegistry.extract(object, object.readFields())) != null) {
                self = walkCollection(walkable, path);
            } else {
                self = this.walker.recordInstance(object, path);
                // Only plain instances have their reference fields pushed here.
                pushFields(object, path, chain);
            }
        } else if (record instanceof ObjectArrayRecord) {
            final ObjectArrayRecord array = (ObjectArrayRecord) record;
            final int[] elements = array.readIds();
            PathNode child = null;

            self = this.walker.recordRefArray(array, elements, path);

            for (final int id : elements) {
                final HeapRecord element;

                // All elements share one array child node, created on the first element pushed;
                // null ids and marked elements are skipped, and a chain restarts at 0.
                if (id != 0 && (element = this.snapshot.getRecord(id)).tryMark()) {
                    push(element, child != null ? child : (child = path.getArrayChild(cls)), 0);
                }
            }
        } else {
            self = this.walker.recordPrimArray((PrimitiveArrayRecord) record, path);
        }

        // the object with the parts it owns, on the self node of its class under its path
        path.getSelfChild(cls).addSize(self, record.getGeneration());
        // The path node itself gets the record's own size, while self on the class node may
        // include parts the record owns.
        countObject(record, false, path, record.getGeneration());
    }

    private void pushFields(final InstanceRecord object, final PathNode path, final int chain) {
        final ClassInfo cls = object.getClassInfo();
        final int[] refs = object.readReferenceIds();
        boolean extended = false;

        for (int i = 0; i < refs.length; i++) {
            final HeapRecord target;

            if (refs[i] == 0) {
                continue;
            }

            target = this.snapshot.getRecord(refs[i]);

            // Referent fields of Finalizer and Cleaner are queued with their path rather than
            // marked, so scan can walk them after the roots.
            if (cls == this.finalizerClass && i == this.context.referentFieldIndex || cls == this.cleanerClass && i == this.cleanerReferentIndex) {
                this.referents.add(target);
                this.referentPaths.add(path.getFieldChild(cls, i));
            } else if (target.tryMark()) {
                final PathNode child = path.getFieldChild(cls, i);

                // the same field followed again: one more link of a chain
                extended |= child == path;
                // A field whose node is the parent's own node continues a chain, such as a next
                // link, and adds one to its length; any other field starts a chain at 1.
                push(target, child, child == path ? chain + 1 : 1);
            }
        }

        // A chain is reported at the object where it stops extending; its size is length times
        // this object's size, e.g. 2000 links of 24 bytes give 48000.
        if (!extended && chain > LONG_CHAIN) {
            this.context.clusters.addLongRefChain(path, chain * object.getSize(), chain);
            this.context.longChainCount++;
        }
    }

    private long walkCollection(final Walkable walkable, final PathNode path) {
        final InstanceRecord object = walkable.getObject();
        final ClassInfo cls = object.getClassInfo();
        // Keys and values are paired only for WeakHashMap, and only when both are heap records,
        // for recordWeakHashMap.
        final IntArrayList keys = cls == this.weakMapClass ? new IntArrayList() : null;
        final IntArrayList values = new IntArrayList();
        // A one-element array so the lambdas can count null entries.
        final int[] nulls = new int[1];
        // The collection's internal objects are counted on its path node as part of it, once each
        // thanks to tryMark, and are never walked.
        final Consumer<HeapRecord> implPart = part -> {
            if (part.tryMark()) {
                countObject(part, true, path, part.getGeneration());
            }
        };

        if (walkable instanceof PairWalker) {
            ((PairWalker) walkable).walk((key, value) -> {
                if (keys != null && key instanceof HeapRecord && value instanceof HeapRecord) {
                    keys.add(((HeapRecord) key).flagIndex);
                    values.add(((HeapRecord) value).flagIndex);
                }

                // Keys and values go under separate map child nodes, so the report can tell what
                // the keys hold apart from what the values hold.
                pushElement(key, path.getMapChild(cls, true), nulls);
                pushElement(value, path.getMapChild(cls, false), nulls);
                return true;
            }, implPart);
        } else {
            ((FilteringWalker) walkable).walk(element -> {
                pushElement(element, path.getListChild(cls), nulls);
                return true;
            }, implPart);
        }

        // Recorded after the walk, once the null count is complete.
        final long size = this.walker.recordCollection(walkable, path, nulls[0]);

        if (keys != null) {
            this.walker.recordWeakHashMap(object, keys, values, path);
        }

        return size;
    }

    private void pushElement(final Object element, final PathNode child, final int[] nulls) {
        // Nulls are counted, not pushed; elements that are not heap records, or are already
        // marked, are skipped.
        if (element == null) {
            nulls[0]++;
        } else if (element instanceof HeapRecord && ((HeapRecord) element).tryMark()) {
            push((HeapRecord) element, child, 0);
        }
    }
}
