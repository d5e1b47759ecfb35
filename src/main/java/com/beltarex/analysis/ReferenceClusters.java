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
    private volatile ClusterMerger activeSession;

    public final void addLongRefChain(PathNode pathToRoot, long overhead, int numRefs) {
        this.longRefChains.put(pathToRoot, new RefChainStats(pathToRoot, overhead, numRefs));
    }

    public final void addHighSelfMem(HeapRecord memberObj, long value, PathNode key) {
        Cluster entry = (Cluster) getOrCreate(this.highSelfMem, key, (x) -> {
            return new Cluster(x, false, false);
        });
        synchronized (entry) {
            entry.addObject(memberObj, value);
        }
    }

    public final void addDupStrings(int memberArrayKey, long memberLength, boolean memberFilledChars, PathNode key) {
        StringDupStats entry = (StringDupStats) getOrCreate(this.dupStrings, key, StringDupStats::new);
        synchronized (entry) {
            entry.add(memberArrayKey, memberLength, memberFilledChars);
        }
    }

    public final void addBadCollection(InstanceRecord collectionRec, ShapeKind kind, long overhead, PathNode key) {
        ContainerStats entry = (ContainerStats) getOrCreate(this.badCollections, key, ContainerStats::new);
        synchronized (entry) {
            entry.add(collectionRec, kind, overhead);
        }
    }

    public final void addBoxedNumber(InstanceRecord member, int memberObj, PathNode memberValue) {
        Cluster entry = (Cluster) getOrCreate(this.boxedNumbers, memberValue, (x) ->
                new Cluster(x, true, true)
        );
        synchronized (entry) {
            entry.addObject(member, memberObj);
        }
    }

    public final void addDirectBuffer(InstanceRecord memberObj, long memberEntries, PathNode memberAllocPath) {
        Cluster entry = (Cluster) getOrCreate(this.directBuffers, memberAllocPath, (x) -> {
            return new Cluster(x, true, true);
        });
        synchronized (entry) {
            entry.addObject(memberObj, memberEntries);
        }
    }

    public final void addBadObjArray(ObjectArrayRecord member, ShapeKind memberValue, long memberObj, PathNode memberEntries) {
        ContainerStats entry = (ContainerStats) getOrCreate(this.badObjArrays, memberEntries, ContainerStats::new);
        synchronized (entry) {
            entry.add(member, memberValue, memberObj);
        }
    }

    public final void addBadPrimitiveArray(PrimitiveArrayRecord member, ShapeKind memberValue, long memberObj, PathNode memberEntries) {
        ContainerStats entry = (ContainerStats) getOrCreate(this.badPrimitiveArrays, memberEntries, ContainerStats::new);
        synchronized (entry) {
            entry.add(member, memberValue, memberObj);
        }
    }

    public final void addDupPrimitiveArray(int memberObj, HeapRecord memberValue, long entries, PathNode memberAllocPath) {
        ArrayDupStats entry = (ArrayDupStats) getOrCreate(this.dupPrimitiveArrays, memberAllocPath, ArrayDupStats::new);
        synchronized (entry) {
            entry.addObject(memberObj, memberValue, entries);
        }
    }

    public final void addDupObjectArray(int memberObj, HeapRecord entries, long memberAllocPath, PathNode key) {
        ObjectDupStats entry = (ObjectDupStats) getOrCreate(this.dupObjectArrays, key, ObjectDupStats::new);
        synchronized (entry) {
            entry.addObject(memberObj, entries, memberAllocPath);
        }
    }

    public final void addDupArrayBasedList(int memberObj, InstanceRecord entries, long memberAllocPath, PathNode memberValue) {
        ObjectDupStats entry = (ObjectDupStats) getOrCreate(this.dupArrayBasedLists, memberValue, ObjectDupStats::new);
        synchronized (entry) {
            entry.addObject(memberObj, entries, memberAllocPath);
        }
    }

    public final void addDupOtherObject(int memberObj, HeapRecord memberValue, long entries, PathNode memberAllocPath) {
        ObjectDupStats entry = (ObjectDupStats) getOrCreate(this.dupOtherObjects, memberAllocPath, ObjectDupStats::new);
        synchronized (entry) {
            entry.addObject(memberObj, memberValue, entries);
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

    public final void addBadWeakHashMap(int memberObj, int[] memberEntries, long memberAllocPath, PathNode key) {
        MapDupStats entry = (MapDupStats) getOrCreate(this.badWeakHashMaps, key, MapDupStats::new);
        synchronized (entry) {
            entry.add(memberObj, memberEntries, memberAllocPath);
        }
    }

    public final void retainDuplicates(List classes, ProblemKind kind) {
        if (kind != ProblemKind.DUP_OBJECT_ARRAYS && kind != ProblemKind.DUP_ARRAY_BASED_LISTS) {
            throw new IllegalArgumentException(kind + " is not a valid argument here");
        } else {
            IdentityHashMap refs = this.mapFor(kind);
            IntOpenHashSet filledEntryIds = new IntOpenHashSet();
            Iterator classIter = classes.iterator();

            while(classIter.hasNext()) {
                ClassInfo classInfo = (ClassInfo)classIter.next();
                filledEntryIds.add(classInfo.index);
            }

            int[] filledIds = filledEntryIds.toIntArray();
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

    final AnalysisResult runAnalysis(ProblemKind problemType, AnalysisConfig cfg, HeapAnalysis heap, MarkupFormatter out) {
        IdentityHashMap clusterMap = this.mapFor(problemType);
        ClientIdentity.log("Processing clusters for " + problemType);
        ArrayList clusters = new ArrayList(clusterMap.values());
        this.activeSession = new ClusterMerger(clusters, problemType, cfg, heap, out);
        AnalysisResult result = this.activeSession.mergeAll();
        this.activeSession = null;
        return result;
    }

    final int pendingCount() {
        ClusterMerger session;
        return (session = this.activeSession) == null ? 0 : session.progressPercent();
    }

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
    private static DupStats getOrCreate(IdentityHashMap m, PathNode memberValue, Function<PathNode, ? extends DupStats> entry) {
        DupStats p;
        if ((p = (DupStats)m.get(memberValue)) != null) {
            return p;
        } else {
            synchronized(m) {
                if ((p = (DupStats)m.get(memberValue)) != null) {
                    return p;
                } else {
                    p = (DupStats)entry.apply(memberValue);
                    m.put(memberValue, p);
                    return p;
                }
            }
        }
    }
}
