package com.beltarex.duplicates;

import a.a.a.a.b.I;
import a.a.a.a.b.K;
import a.a.a.a.b.aQ;
import a.a.a.a.b.al;
import a.a.a.a.d.at;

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
    private K objectIds = new K(5);

    /** Class indexes of registered records. */
    public aQ referrers = new aQ(4);

    protected DuplicateGroup(PathNode snapshot) {
        super(snapshot);
    }

    /**
     * Register an object identified by <code>id</code>, at a given <code>path</code>
     * with size <code>bytes</code>.
     */
    public final void addObject(int id, HeapRecord path, long bytes) {
        objectIds.b(id, 1);
        this.count++;
        this.bytes += bytes;
        referrers.b(path.getClassInfo().classIndex);
    }

    @Override
    public final boolean isSummable() {
        return false;
    }

    @Override
    public final void mergeWith(DupStats other) {
        DuplicateGroup that = (DuplicateGroup) other;
        accumulate(that);

        if (this.objectIds.isEmpty()) {
            this.objectIds = that.objectIds.e();
        } else {
            this.objectIds = CountMaps.merge(this.objectIds, that.objectIds);
        }

        this.referrers.a(that.referrers);
    }

    /**
     * Similarity between this and another DupStats is the size of their intersection,
     * expressed in percentage of the number of unique ids in this group.
     */
    @Override
    public final int similarity(DupStats other, HeapAnalysis analysis, SimilarityCache cl) {
        int size = objectIds.size();
        if (size == 0) return 0;

        a.a.a.a.b.b otherIds = ((DuplicateGroup) other).objectIds;
        int hits = 0;

        Iterator it = objectIds.a().a();
        while (it.hasNext()) {
            if (otherIds.d((Integer) it.next())) hits++;
        }

        return (hits * 100 / size);
    }

    /** Build a report of top 10 duplicates. */
    protected final Report buildTopReport(HeapAnalysis analysis, MarkupFormatter mf,
                                          List path, String targetName) {

        HeapSnapshot heap = analysis.snapshot;

        // The percentage of total duplicates
        int p = (int) (100d * count / snapshot.getRefCount());
        // Take any content array to represent this entire group (they should be almost the same, with high probability)
        I[] contents = objectIds.d().toArray(new I[1]);
        String name = mf.formatText(heap.recordAt(contents[0].a()).getClassInfo().typeName);

        String title = mf.formatSize(bytes) + ": " + name + ": " + mf.formatCount(count) + " / " + p +
                "% dup " + targetName + " (" + mf.formatCount(objectIds.size()) + " unique)\n";

        Arrays.sort(contents, (a, b) -> b.b() - a.b());

        List<String[]> details = null;

        int size = Math.min(contents.length, 10);
        if (size > 0) {
            details = new ArrayList<>();

            details.add(new String[]{"Num objects", "Object value"});

            int[] ids = new int[size];
            for (int i = 0; i < size; i++) ids[i] = contents[i].a();

            ArrayList<String[]> desc = analysis.reportBuilder.describeEach(ids, mf, "", true);

            for (int i = 0; i < size; i++) {
                String s = desc.isEmpty() ? analysis.reportBuilder.describe(analysis.snapshot.recordAt(ids[i]), mf) :
                        desc.get(i + 1)[0];
                details.add(new String[]{mf.formatCount(contents[i].b()), s});
            }

            if (size < contents.length) {
                int max = contents.length - size, hiddenSize = 0;
                for (int i = size; i < contents.length; i++) hiddenSize += contents[i].b();

                String msg = "\n... and " + mf.formatCount(hiddenSize) + " more " + targetName + ", of which " + max +
                        " are unique";
                details.add(new String[]{msg});
            }
        }

        return new Report(bytes, count, title, details, snapshot, path, null);
    }

    @Override
    public final List split(HeapAnalysis analysis) {
        if (referrers.size() == 1) {
            return null;
        }

        // create by ref class
        al map = new al();

        Iterator it = referrers.a();
        while (it.hasNext()) {
            int refClassIdx = ((Integer) it.next()).intValue();
            map.a(refClassIdx, create(snapshot));
        }

        // Distribute objects into the sub-groups by the class index of each object
        at cit;
        for (cit = objectIds.d().b(); cit.hasNext(); ) {
            I c = (I) cit.next();
            int objId = c.a();
            HeapRecord clusterPath = analysis.snapshot.recordAt(objId);
            int objectCount = c.b();

            DuplicateGroup sub = (DuplicateGroup) map.c(clusterPath.getClassInfo().classIndex);
            sub.count += objectCount;
            sub.bytes += clusterPath.getRefCount() * (objectCount - 1);

            // If object sample collections are getting too large, do not store lots of items with count==1
            if (sub.objectIds.size() > 100 &&
                    (objectCount == 1 || sub instanceof ObjectDupStats && objectCount < 4)) {
                continue;
            }

            // array key is objectId, array value is count
            sub.objectIds.a(objId, objectCount);
        }

        // Convert collection to list
        ArrayList<DupStats> result = new ArrayList(map.b());
        result.forEach(v -> v.snapshot = snapshot);

        return result;
    }

    protected abstract DuplicateGroup create(PathNode snapshot);
}
