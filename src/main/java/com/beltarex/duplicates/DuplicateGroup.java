package com.beltarex.duplicates;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.Report;
import com.beltarex.collect.PathNode;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.license.CountMaps;
import com.beltarex.license.MarkupFormatter;
import com.beltarex.license.SimilarityCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Aggregated statistics for a group of duplicate objects (or arrays).
 * Keeps the class indexes of registered records, so that the group can be split by class.
 */
public abstract class DuplicateGroup extends DupStats {

    /** IDs of objects in this group, mapped to their occurrence counts. */
    private Int2IntOpenHashMap objectIds = new Int2IntOpenHashMap(5);

    /** Class indexes of registered records. */
    public IntOpenHashSet classIndexes = new IntOpenHashSet(4);

    protected DuplicateGroup(PathNode node) {
        super(node);
    }

    /**
     * Register an object identified by <code>id</code>, at a given <code>record</code>
     * with size <code>bytes</code>.
     */
    public final void addObject(int id, HeapRecord record, long bytes) {
        // The same id may be added many times; the map keeps per-id occurrences while count keeps
        // the total.
        objectIds.addTo(id, 1);
        this.count++;
        this.bytes += bytes;
        // Class indexes are what split uses to decide whether and how to divide the group.
        classIndexes.add(record.getClassInfo().index);
    }

    @Override
    public final boolean isSummable() {
        return false;
    }

    @Override
    public final void mergeWith(DupStats other) {
        DuplicateGroup that = (DuplicateGroup) other;
        accumulate(that);

        // Cloning when empty keeps the two groups from sharing one map.
        if (this.objectIds.isEmpty()) {
            this.objectIds = that.objectIds.clone();
        } else {
            this.objectIds = CountMaps.merge(this.objectIds, that.objectIds);
        }

        this.classIndexes.addAll(that.classIndexes);
    }

    /**
     * Similarity between this and another DupStats is the size of their intersection,
     * expressed in percentage of the number of unique ids in this group.
     */
    @Override
    public final int similarity(DupStats other, HeapAnalysis analysis, SimilarityCache cache) {
        // An empty group scores 0 and avoids division by zero.
        int size = objectIds.size();
        if (size == 0) return 0;

        Int2IntMap otherIds = ((DuplicateGroup) other).objectIds;
        int hits = 0;

        Iterator it = objectIds.keySet().iterator();
        while (it.hasNext()) {
            if (otherIds.containsKey((Integer) it.next())) hits++;
        }

        // Not symmetric: the base is this group's unique ids; e.g. 3 of 4 ids present in the other
        // group give 75.
        return (hits * 100 / size);
    }

    /** Build a report of top 10 duplicates. */
    protected final Report buildTopReport(HeapAnalysis analysis, MarkupFormatter mf,
                                          List path, String targetName) {

        HeapSnapshot heap = analysis.snapshot;

        // The percentage of total duplicates
        int p = (int) (100d * count / node.getRefCount());
        // Take any content array to represent this entire group (they should be almost the same, with high probability)
        Int2IntMap.Entry[] contents = objectIds.int2IntEntrySet().toArray(new Int2IntMap.Entry[1]);
        // At least one id is required: contents[0] is read even when the map is empty.
        String name = mf.classRef(heap.getRecord(contents[0].getIntKey()).getClassInfo().displayName);

        // p is this group's count as a truncated percentage of the node's references.
        String title = mf.formatSize(bytes) + ": " + name + ": " + mf.formatCount(count) + " / " + p +
                "% dup " + targetName + " (" + mf.formatCount(objectIds.size()) + " unique)\n";

        // Most frequent ids come first, so the top 10 are the most duplicated.
        Arrays.sort(contents, (a, b) -> b.getIntValue() - a.getIntValue());

        List<String[]> details = null;

        int size = Math.min(contents.length, 10);
        if (size > 0) {
            details = new ArrayList<>();

            details.add(new String[]{"Num objects", "Object value"});

            int[] ids = new int[size];
            for (int i = 0; i < size; i++) ids[i] = contents[i].getIntKey();

            // describeEach's result starts with a header row, so id i is at i + 1. When it returns
            // nothing, each record is described one by one.
            ArrayList<String[]> desc = analysis.valueFormatter.describeEach(ids, mf, "", true);

            for (int i = 0; i < size; i++) {
                String s = desc.isEmpty() ? analysis.valueFormatter.describe(analysis.snapshot.getRecord(ids[i]), mf) :
                        desc.get(i + 1)[0];
                details.add(new String[]{mf.formatCount(contents[i].getIntValue()), s});
            }

            if (size < contents.length) {
                // max is the number of hidden unique ids and hiddenSize their total occurrences.
                int max = contents.length - size, hiddenSize = 0;
                for (int i = size; i < contents.length; i++) hiddenSize += contents[i].getIntValue();

                String msg = "\n... and " + mf.formatCount(hiddenSize) + " more " + targetName + ", of which " + max +
                        " are unique";
                details.add(new String[]{msg});
            }
        }

        return new Report(bytes, count, title, details, node, path, null);
    }

    @Override
    public final List split(HeapAnalysis analysis) {
        // A single class gives nothing to split.
        if (classIndexes.size() == 1) {
            return null;
        }

        // create one sub-group per class
        Int2ObjectOpenHashMap map = new Int2ObjectOpenHashMap();

        Iterator it = classIndexes.iterator();
        while (it.hasNext()) {
            int classIndex = ((Integer) it.next()).intValue();
            // All sub-groups share this group's node.
            map.put(classIndex, create(node));
        }

        // Distribute objects into the sub-groups by the class index of each object
        ObjectIterator cit;
        for (cit = objectIds.int2IntEntrySet().fastIterator(); cit.hasNext(); ) {
            Int2IntMap.Entry c = (Int2IntMap.Entry) cit.next();
            int objId = c.getIntKey();
            HeapRecord record = analysis.snapshot.getRecord(objId);
            int objectCount = c.getIntValue();

            DuplicateGroup sub = (DuplicateGroup) map.get(record.getClassInfo().index);
            // count takes every occurrence, but bytes only takes the copies after the first; e.g.
            // 3 copies of a 24-byte record add 48.
            sub.count += objectCount;
            sub.bytes += record.getSize() * (objectCount - 1);

            // If object sample collections are getting too large, do not store lots of items with count==1
            if (sub.objectIds.size() > 100 &&
                    (objectCount == 1 || sub instanceof ObjectDupStats && objectCount < 4)) {
                // Once a sub-group holds more than 100 ids, singletons, and in object groups ids
                // seen fewer than 4 times, are dropped from its id map. They still count in count
                // and bytes.
                continue;
            }

            // array key is objectId, array value is count
            sub.objectIds.put(objId, objectCount);
        }

        // Convert collection to list
        ArrayList<DupStats> result = new ArrayList(map.values());
        // Parts get this group's node, the same one passed to create.
        result.forEach(v -> v.node = node);

        return result;
    }

    /**
     * Must return an empty group of the same concrete type, bound to the given node.
     */
    protected abstract DuplicateGroup create(PathNode node);
}
