/*
 * Collects duplicate strings for one path node and keeps each string id with its occurrence count.
 * add registers strings, and mergeWith combines groups by summing totals and merging the id maps.
 * report lists the ten most repeated ids with their values and sums up the rest. similarity scores
 * the overlap of ids against the other group's count.
 */
package com.beltarex.duplicates;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.Report;
import com.beltarex.collect.PathNode;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.license.AnalysisConfig;
import com.beltarex.license.CountMaps;
import com.beltarex.license.MarkupFormatter;
import com.beltarex.license.SimilarityCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class StringDupStats extends DupStats {
    /**
     * Maps a string object id to how many times add registered it. This map is replaced, not
     * updated, when merged.
     */
    private Int2IntOpenHashMap ids;

    /**
     * Number of registered strings flagged as having a shared backing array.
     */
    private int sharedArrays;

    public StringDupStats(PathNode path) {
        super(path);
        this.ids = new Int2IntOpenHashMap(5);
    }

    /**
     * The same oid can arrive more than once. Each call raises its count by one, along with the
     * group totals.
     */
    public final void add(int oid, long bytes, boolean hasSharedArray) {
        ids.addTo(oid, 1);
        count++;
        this.bytes += bytes;
        if (hasSharedArray) sharedArrays++;
    }

    @Override
    public final Report report(AnalysisConfig aConfig, List path, HeapAnalysis analysis,
                               MarkupFormatter mf) {
        HeapSnapshot heap = analysis.snapshot;
        // Overall stats: how many dup bytes, how many dup backing arrays, top 10 duplicated strings
        // Percentage of total duplicate strings
        int p = (int) (100d * count / node.getRefCount());
        // Example: with count 30 and a node ref count of 120, the report shows 25%. The cast
        // truncates, so 0.9% shows as 0.
        String stats = mf.formatSize(bytes) + ", " + mf.formatCount(count) + " / " + p + "% dup strings (" +
                mf.formatCount(ids.size()) + " unique), " + mf.formatCount(sharedArrays) + " dup backing arrays:\n";

        Int2IntMap.Entry[] sa = ids.int2IntEntrySet().toArray(new Int2IntMap.Entry[1]);

        // Sorts entries by occurrence count, highest first, so the first ten are the most repeated
        // strings.
        Arrays.sort(sa, (a, b) -> b.getIntValue() - a.getIntValue());

        List<String[]> topObjects = null;

        int size = Math.min(sa.length, 10);
        int[] sampleOids = null;
        if (size > 0) {
            sampleOids = new int[size];
            topObjects = new ArrayList<>(size + 2);

            // Header row
            topObjects.add(new String[]{"Num strings", "String value"});

            // Each visible row also stores its id in sampleOids through the assignment inside the
            // call.
            for (int i = 0; i < size; i++) {
                topObjects.add(new String[]{mf.formatCount(sa[i].getIntValue()), analysis.valueFormatter.
                        describe(heap.getRecord(sampleOids[i] = sa[i].getIntKey()), mf)});
            }

            // Ids beyond the first ten are only summarized. Example: 14 ids whose hidden four
            // counts are 2, 1, 1, 1 give "5 more strings, of which 4 are unique".
            if (size < sa.length) {
                int max = sa.length - size;
                int hiddenSize = 0;
                for (int i = size; i < sa.length; i++) hiddenSize += sa[i].getIntValue();

                String msg = "\n... and " + mf.formatCount(hiddenSize) + " more strings, of which " + max +
                        " are unique";
                topObjects.add(new String[]{msg});
            }
        }


        // sampleOids holds the ids of the listed rows, or is null when there are no ids.
        return new Report(this.bytes, this.count, stats, topObjects, node, path, sampleOids);
    }

    @Override
    public final boolean isSummable() {
        return true;
    }

    @Override
    public final void mergeWith(DupStats other) {
        StringDupStats that = (StringDupStats) other;
        accumulate(that);
        this.sharedArrays += that.sharedArrays;
        // An empty group takes a clone of the other map, so later adds to this group do not change
        // the other group's map.
        if (this.ids.isEmpty()) {
            this.ids = that.ids.clone();
        } else {
            this.ids = CountMaps.merge(this.ids, that.ids);
        }
    }

    @Override
    public final int similarity(DupStats other, HeapAnalysis analysis, SimilarityCache cache) {
        Int2IntOpenHashMap that = ((StringDupStats) other).ids;
        // A group of a single string scores 0 against a group of several, so one repeated value is
        // not matched to a mixed group.
        if (this.ids.size() == 1 && that.size() > 1) {
            return 0;
        }
        int cap = 0;
        // cap sums the other group's counts for every id the two groups share.
        for (Iterator iter = this.ids.keySet().iterator(); iter.hasNext();) {
            int i = ((Integer) iter.next()).intValue();
            if (that.containsKey(i)) {
                cap += that.get(i);
            }
        }
        // Example: this {A, B} against other {A:3, C:1} with count 4 gives 3 * 100 / 4 = 75. The
        // score is not symmetric, because it is measured against the other group's count.
        return cap * 100 / other.count;
    }

    @Override
    public final DupStats copy() {
        StringDupStats result = new StringDupStats(node);
        result.mergeWith(this);
        return result;
    }
}
