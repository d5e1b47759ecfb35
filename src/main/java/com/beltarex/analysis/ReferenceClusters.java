/*
 * Groups heap records into per-problem maps keyed by PathNode, so records reported with the same
 * path object accumulate in one stats entry. The add methods fetch or create their entry through
 * getOrCreate, which locks a map only to create an entry, and then lock that entry while adding.
 * This lets several threads feed one instance at once. mapFor ties each ProblemKind to its map,
 * and retainDuplicates prunes two of those maps by class index. runAnalysis hands a snapshot of
 * one map's values to a ClusterMerger, and pendingCount reports that merger's progress while it
 * runs.
 */
package com.beltarex.analysis;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import com.beltarex.duplicates.ArrayDupStats;
import com.beltarex.duplicates.Cluster;
import com.beltarex.duplicates.ContainerStats;
import com.beltarex.duplicates.DupStats;
import com.beltarex.duplicates.MapDupStats;
import com.beltarex.duplicates.ObjectDupStats;
import com.beltarex.duplicates.RefChainStats;
import com.beltarex.duplicates.StringDupStats;
import com.beltarex.collect.PathNode;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.ObjectArrayRecord;
import com.beltarex.heap.PrimitiveArrayRecord;
import com.beltarex.license.AnalysisConfig;
import com.beltarex.license.ClientIdentity;
import com.beltarex.license.MarkupFormatter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class ReferenceClusters {
    /**
     * Keys are compared by identity, not equals, so two distinct path objects describing the same
     * route get separate entries. The constructor arguments are only initial capacities.
     */
    private final IdentityHashMap longRefChains = new IdentityHashMap(8);
    private final IdentityHashMap highSelfMem = new IdentityHashMap(128);
    private final IdentityHashMap dupStrings = new IdentityHashMap(1024);
    private final IdentityHashMap badCollections = new IdentityHashMap(1024);
    private final IdentityHashMap boxedNumbers = new IdentityHashMap(1024);
    private final IdentityHashMap directBuffers = new IdentityHashMap(1024);
    private final IdentityHashMap badObjArrays = new IdentityHashMap(1024);
    private final IdentityHashMap badPrimitiveArrays = new IdentityHashMap(512);
    private final IdentityHashMap dupPrimitiveArrays = new IdentityHashMap(1024);
    private final IdentityHashMap dupObjectArrays = new IdentityHashMap(64);
    private final IdentityHashMap dupArrayBasedLists = new IdentityHashMap(64);
    private final IdentityHashMap dupOtherObjects = new IdentityHashMap(64);
    private final IdentityHashMap humongousObjs = new IdentityHashMap(64);
    private final IdentityHashMap badWeakHashMaps = new IdentityHashMap(8);
    /**
     * Non-null only while runAnalysis is merging; it is volatile so that a thread calling
     * pendingCount sees the current merger.
     */
    private volatile ClusterMerger activeSession;

    /**
     * Unlike the other adders, this one neither goes through getOrCreate nor locks, so a second
     * call with the same path object replaces the earlier stats instead of adding to them.
     */
    public final void addLongRefChain(PathNode pathToRoot, long overhead, int numRefs) {
        this.longRefChains.put(pathToRoot, new RefChainStats(pathToRoot, overhead, numRefs));
    }

    /**
     * Pattern shared by the adders below: fetch or create the path's entry, then add under the
     * entry's own lock. Concurrent adds for the same path therefore don't interleave, while
     * different paths proceed in parallel.
     */
    public final void addHighSelfMem(HeapRecord object, long size, PathNode path) {
        Cluster entry = (Cluster) getOrCreate(this.highSelfMem, path, (x) -> {
            return new Cluster(x, false, false);
        });
        synchronized (entry) {
            entry.addObject(object, size);
        }
    }

    public final void addDupStrings(int dupId, long size, boolean backingCounted, PathNode path) {
        StringDupStats entry = (StringDupStats) getOrCreate(this.dupStrings, path, StringDupStats::new);
        synchronized (entry) {
            entry.add(dupId, size, backingCounted);
        }
    }

    public final void addBadCollection(InstanceRecord collectionRec, ShapeKind kind, long overhead, PathNode key) {
        ContainerStats entry = (ContainerStats) getOrCreate(this.badCollections, key, ContainerStats::new);
        synchronized (entry) {
            entry.add(collectionRec, kind, overhead);
        }
    }

    public final void addBoxedNumber(InstanceRecord object, int size, PathNode path) {
        Cluster entry = (Cluster) getOrCreate(this.boxedNumbers, path, (x) ->
                new Cluster(x, true, true)
        );
        synchronized (entry) {
            entry.addObject(object, size);
        }
    }

    public final void addDirectBuffer(InstanceRecord buffer, long size, PathNode path) {
        Cluster entry = (Cluster) getOrCreate(this.directBuffers, path, (x) -> {
            return new Cluster(x, true, true);
        });
        synchronized (entry) {
            entry.addObject(buffer, size);
        }
    }

    public final void addBadObjArray(ObjectArrayRecord array, ShapeKind shape, long overhead, PathNode path) {
        ContainerStats entry = (ContainerStats) getOrCreate(this.badObjArrays, path, ContainerStats::new);
        synchronized (entry) {
            entry.add(array, shape, overhead);
        }
    }

    public final void addBadPrimitiveArray(PrimitiveArrayRecord array, ShapeKind shape, long overhead, PathNode path) {
        ContainerStats entry = (ContainerStats) getOrCreate(this.badPrimitiveArrays, path, ContainerStats::new);
        synchronized (entry) {
            entry.add(array, shape, overhead);
        }
    }

    public final void addDupPrimitiveArray(int dupId, HeapRecord array, long bytes, PathNode path) {
        ArrayDupStats entry = (ArrayDupStats) getOrCreate(this.dupPrimitiveArrays, path, ArrayDupStats::new);
        synchronized (entry) {
            entry.addObject(dupId, array, bytes);
        }
    }

    public final void addDupObjectArray(int dupId, HeapRecord array, long bytes, PathNode path) {
        ObjectDupStats entry = (ObjectDupStats) getOrCreate(this.dupObjectArrays, path, ObjectDupStats::new);
        synchronized (entry) {
            entry.addObject(dupId, array, bytes);
        }
    }

    public final void addDupArrayBasedList(int dupId, InstanceRecord list, long bytes, PathNode path) {
        ObjectDupStats entry = (ObjectDupStats) getOrCreate(this.dupArrayBasedLists, path, ObjectDupStats::new);
        synchronized (entry) {
            entry.addObject(dupId, list, bytes);
        }
    }

    public final void addDupOtherObject(int dupId, HeapRecord object, long bytes, PathNode path) {
        ObjectDupStats entry = (ObjectDupStats) getOrCreate(this.dupOtherObjects, path, ObjectDupStats::new);
        synchronized (entry) {
            entry.addObject(dupId, object, bytes);
        }
    }

    public final void addHumongousObject(HeapRecord rec, long size, PathNode pathToRoot) {
        Cluster entry = (Cluster) getOrCreate(this.humongousObjs, pathToRoot, (x) -> {
            return new Cluster(x, false, false, false);
        });
        synchronized (entry) {
            entry.addObject(rec, size);
        }
    }

    public final void addBadWeakHashMap(int pairCount, int[] keys, long overhead, PathNode path) {
        MapDupStats entry = (MapDupStats) getOrCreate(this.badWeakHashMaps, path, MapDupStats::new);
        synchronized (entry) {
            entry.add(pairCount, keys, overhead);
        }
    }

    /**
     * Keeps only the clusters whose classIndexes share at least one index with the given classes.
     * For example, with class indexes 3 and 7, a cluster holding {5, 7} stays and one holding {5}
     * is removed. An empty list removes every cluster. Both accepted maps are filled only with
     * ObjectDupStats, which the cast below relies on.
     */
    public final void retainDuplicates(List classes, ProblemKind kind) {
        if (kind != ProblemKind.DUP_OBJECT_ARRAYS && kind != ProblemKind.DUP_ARRAY_BASED_LISTS) {
            throw new IllegalArgumentException(kind + " is not a valid argument here");
        } else {
            IdentityHashMap refs = this.mapFor(kind);
            // The set collapses classes that share an index, so each id is tested once per
            // cluster.
            IntOpenHashSet filledEntryIds = new IntOpenHashSet();
            Iterator classIter = classes.iterator();

            while(classIter.hasNext()) {
                ClassInfo classInfo = (ClassInfo)classIter.next();
                filledEntryIds.add(classInfo.index);
            }

            int[] filledIds = filledEntryIds.toIntArray();
            // Iterates over a copy of the entries, so removing keys from refs below cannot disturb
            // the iteration.
            Iterator entryIter = (new ArrayList(refs.entrySet())).iterator();

            // Drop every cluster that contains none of the given class ids
            while(entryIter.hasNext()) {
                Map.Entry entry = (Map.Entry)entryIter.next();
                ObjectDupStats ods = (ObjectDupStats)entry.getValue();
                IntSet dupIds = ods.classIndexes;
                boolean hasId = false;

                for(int id : filledIds) {
                    if(dupIds.contains(id)) {
                        hasId = true;
                        break;
                    }
                }

                if(!hasId) {
                    refs.remove(entry.getKey());
                }
            }

        }
    }

    /**
     * Copies the map's values into a list so the merger works on a fixed snapshot. It publishes
     * the merger for pendingCount during mergeAll, then clears it. problemType must be one that
     * mapFor maps, since a null map would fail at values().
     */
    final AnalysisResult runAnalysis(ProblemKind problemType, AnalysisConfig cfg, HeapAnalysis heap, MarkupFormatter out) {
        IdentityHashMap clusterMap = this.mapFor(problemType);
        ClientIdentity.log("Processing clusters for " + problemType);
        ArrayList clusters = new ArrayList(clusterMap.values());
        this.activeSession = new ClusterMerger(clusters, problemType, cfg, heap, out);
        AnalysisResult result = this.activeSession.mergeAll();
        this.activeSession = null;
        return result;
    }

    /**
     * Reads the volatile field once into a local, so the null check and the call use the same
     * merger. Returns 0 when no merge is running, otherwise that merger's progressPercent.
     */
    final int pendingCount() {
        ClusterMerger session;
        return (session = this.activeSession) == null ? 0 : session.progressPercent();
    }

    /**
     * Returns the live map, not a copy, so callers such as retainDuplicates change this object's
     * state. Returns null for any kind not listed.
     */
    public final IdentityHashMap mapFor(ProblemKind kind) {
        switch(kind) {
            case HIGH_SELF_MEM:
                return this.highSelfMem;
            case LONG_REF_CHAIN:
                return this.longRefChains;
            case DUP_STRINGS:
                return this.dupStrings;
            case DUP_PRIMITIVE_ARRAYS:
                return this.dupPrimitiveArrays;
            case DUP_OBJECT_ARRAYS:
                return this.dupObjectArrays;
            case DUP_ARRAY_BASED_LISTS:
                return this.dupArrayBasedLists;
            case DUP_OTHER_OBJECTS:
                return this.dupOtherObjects;
            case BOXED_NUMBERS:
                return this.boxedNumbers;
            case DIRECT_BBS:
                return this.directBuffers;
            case BAD_COLLECTIONS:
                return this.badCollections;
            case BAD_OBJ_ARRAYS:
                return this.badObjArrays;
            case BAD_PRIMITIVE_ARRAYS:
                return this.badPrimitiveArrays;
            case BAD_WEAK_HM:
                return this.badWeakHashMaps;
            case HUMONGOUS_OBJS:
                return this.humongousObjs;
            default:
                return null;
        }
    }

    // Double-checked lookup: the map is only locked when the entry has to be created
    private static DupStats getOrCreate(IdentityHashMap m, PathNode path, Function<PathNode, ? extends DupStats> factory) {
        DupStats p;
        if ((p = (DupStats)m.get(path)) != null) {
            return p;
        } else {
            synchronized(m) {
                // Looks up again under the lock, because another thread may have created the entry
                // between the unlocked get and taking the lock. This keeps one entry per path.
                if ((p = (DupStats)m.get(path)) != null) {
                    return p;
                } else {
                    // The factory receives the path, so each new entry is built around its own
                    // key.
                    p = factory.apply(path);
                    m.put(path, p);
                    return p;
                }
            }
        }
    }
}
