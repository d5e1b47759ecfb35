package com.beltarex.duplicates;

import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.Report;
import com.beltarex.collect.PathNode;
import com.beltarex.collect.Sampler;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.FieldInfo;
import com.beltarex.heap.HeapIndex;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.license.AnalysisConfig;
import com.beltarex.license.MarkupFormatter;
import com.beltarex.license.ReportNode;
import com.beltarex.license.SimilarityCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Statistics for maps with bad key-value pairs. Stores a sample of their entries, then reports it.
 */
public class MapDupStats extends DupStats {

    /**
     * Fixed 20 slots per array. Once all slots are used, each new sample overwrites slot
     * entriesSeen % 20.
     */
    final int[] keys = new int[20];
    final int[] values = new int[20];
    final int[] sources = new int[20];

    protected int badPairs;

    /**
     * Counts every triple, sampled or not, across all maps added to this group.
     */
    private int entriesSeen;

    public MapDupStats(PathNode path) {
        super(path);
    }

    /** Register a map with the given number of bad key-value pairs, sampling its entries. */
    public final void add(int pairsOfBad, int[] kvArray, long bytes1) {
        count++;
        bytes += bytes1;
        badPairs += pairsOfBad;

        // Sample the entries (key, value, source triples) into three arrays of equal size;
        // entries that don't pass the sampling check are skipped.
        for (int i = 0; i < kvArray.length; i++) {
            // kvArray holds key, value, source triples; a zero key ends them.
            if (kvArray[i] == 0) break;
            if (Sampler.shouldSample(entriesSeen)) {
                // e.g. the 23rd triple seen (entriesSeen 22) lands in slot 2.
                int idx = entriesSeen % 20;
                // i advances twice here and once in the loop header, so each triple moves it by 3
                // in both branches.
                this.keys[idx] = kvArray[i++];
                this.values[idx] = kvArray[i++];
                this.sources[idx] = kvArray[i];
            } else {
                // Skip 2 entries
                i += 2;
            }
            // Skipped entries are counted too.
            entriesSeen++;
        }
    }

    @Override
    public final Report report(AnalysisConfig aConfig, List path, HeapAnalysis analysis,
                               MarkupFormatter mf) {
        HeapIndex heapIndex = analysis.snapshot.heapIndex;
        StringBuilder stats = new StringBuilder(100);
        stats.append(mf.formatSize(bytes)).append(": ");
        stats.append(mf.formatCount(count)).append(" bad maps, ");
        stats.append(mf.formatCount(badPairs)).append(" bad key-value pairs");

        int[][] arrays = arrays();

        // Some entries are empty. Move the non-empty ones to the front.
        int outIdx = 0;
        // The three arrays are moved together so one index still names one triple. For this class
        // arrays() returns the fields themselves, so this rewrites the stored samples.
        for (int i = 0; i < arrays[0].length; i++) {
            if (arrays[0][i] != 0) {
                arrays[0][outIdx] = arrays[0][i];
                arrays[1][outIdx] = arrays[1][i];
                arrays[2][outIdx] = arrays[2][i];
                outIdx++;
            }
        }

        // Blank out the entries we no longer use.

        for (int i = outIdx; i < arrays[0].length; i++) {
            for (int j = 0; j < 3; j++) {
                arrays[j][i] = 0;
            }
        }

        // And report them.
        ArrayList<String[]> oids = analysis.valueFormatter.describeEach(arrays[0], mf, "", false);
        // Both results start with a header row, so row i describes sample i - 1.
        ArrayList<String[]> vids = analysis.valueFormatter.describeEach(arrays[1], mf, "", false);

        List<String[]> topObjects = new ArrayList<>();

        topObjects.add(new String[]{"Random sample"});

        for (int i = 1; i < oids.size(); i++) {
            // explanation: where in the value is the key referenced from?
            int idx = arrays[2][i-1];
            String explanation;
            // type of the value record
            ClassInfo type = heapIndex.getType(arrays[1][i-1]);
            if (type.isArray()) {
                explanation = " referenced by value array element # " + idx;
            } else {
                // A source of -1 means the key is the value itself; otherwise it is a field index
                // of the value's class.
                if (idx == -1) {
                    explanation = " same as value";
                } else {
                    FieldInfo fi = type.getField(idx);
                    explanation = " referenced from value's field " + mf.fieldRef(fi.name);
                }
            }
            topObjects.add(new String[]{"key: " + oids.get(i)[0] + explanation + mf.newline() +
                    "value: " + vids.get(i)[0]});
        }

        return new Report(bytes, count, stats.toString(), topObjects, node, path, null);
    }

    @Override
    public final boolean isSummable() {
        return true;
    }

    @Override
    public void mergeWith(DupStats other) {
        // Plain map groups cannot absorb others; copy converts them to IndexedMapStats, which can.
        throw new UnsupportedOperationException();
    }

    /** Two map groups are similar when, in each of them, all sampled keys are of one class and all sampled
     * values are of one class, and these classes are the same for both groups. */
    @Override
    public final int similarity(DupStats other, HeapAnalysis analysis, SimilarityCache cache) {
        MapDupStats that = (MapDupStats) other;
        HeapSnapshot heap = node.classInfo.snapshot;

        ReportNode thisClasses = commonClasses(this, heap);
        if (thisClasses == null) return 0;
        ReportNode thatClasses = commonClasses(that, heap);
        if (thatClasses == null) return 0;

        // Only 100 or 0: both groups need the same key class and the same value class.
        return thisClasses.first == thatClasses.first && thisClasses.second == thatClasses.second ?
                100 : 0;
    }

    protected int[][] arrays() {
        // These are the live fields, not copies.
        return new int[][] {keys, values, sources};
    }

    @Override
    public DupStats copy() {
        return toMapGroup();
    }

    public final IndexedMapStats toMapGroup() {
        IndexedMapStats result = new IndexedMapStats(node);
        result.mergeWith(this);
        return result;
    }

    private static ReportNode commonClasses(MapDupStats m, HeapSnapshot heap) {
        int[][] arrays = m.arrays();
        int[] keys = arrays[0];
        int[] values = arrays[1];
        // Take reference classes of the first pair
        if (keys[0] == 0) return null;
        // With no sampled pairs there are no common classes, which makes the similarity 0.
        HeapIndex heapIndex = heap.heapIndex;
        ClassInfo keyClass = heapIndex.getType(keys[0]);
        ClassInfo valClass = heapIndex.getType(values[0]);
        for (int i = 1; i < keys.length && keys[i] != 0; i++) {
            // The scan stops at the first zero key; a mismatch in any later pair gives null.
            if (heapIndex.getType(keys[i]) != keyClass) return null;
            if (heapIndex.getType(values[i]) != valClass) return null;
        }
        return new ReportNode(keyClass, valClass);
    }
}
