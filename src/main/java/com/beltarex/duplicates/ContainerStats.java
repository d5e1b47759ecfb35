package com.beltarex.duplicates;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.HeapTrace;
import com.beltarex.analysis.Report;
import com.beltarex.analysis.ShapeKind;
import com.beltarex.collect.CharHistogram;
import com.beltarex.collect.PathNode;
import com.beltarex.heap.HeapIndex;
import com.beltarex.heap.HeapRecord;
import com.beltarex.license.AnalysisConfig;
import com.beltarex.license.Counter;
import com.beltarex.license.MarkupFormatter;
import com.beltarex.license.SimilarityCache;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Used to accumulate summary duplicates statistics for collections and arrays. */
public final class ContainerStats extends DupStats {
    /**
     * Holds one entry per pair of class name and shape mode, with per-entry counts, sizes and
     * samples.
     */
    private final EntryTable entries;

    public ContainerStats(PathNode path) {
        super(path);
        this.entries = new EntryTable();
    }

    /** Register array or collection instance, of given {@code size} */
    public final void add(HeapRecord record, ShapeKind mode, long size) {
        // bytes and count grow for every registered instance, whatever its type or mode.
        bytes += size;
        count++;
        entries.add(record, mode, size);
    }

    @Override
    public final Report report(AnalysisConfig aConfig, List path, HeapAnalysis analysis, MarkupFormatter mf) {
        StringBuilder stats = new StringBuilder(100);
        stats.append(mf.formatSize(bytes)).append(": ");

        List<HeapTrace> coll = entries.sortedEntries();

        IntArrayList typicalIds = new IntArrayList(40);

        Counter n = new Counter();

        // distinct keeps the first-seen order of the size-sorted list, so types appear in order of
        // their largest entry. n ends up as the number of distinct type names.
        coll.stream().map(e -> e.site.name).distinct().forEach(mt -> {
            n.count++;
            boolean first = true;
            for (Iterator iter1 = coll.iterator(); iter1.hasNext(); ) {
                HeapTrace c2 = (HeapTrace) iter1.next();
                if (!c2.site.name.equals(mt)) {
                    continue;
                }

                // Share of the node's references, truncated; e.g. 30 of 200 references gives 15.
                int p = (int) (100d * c2.count / node.getRefCount());
                if (first) {
                    stats.append(mf.classRef(c2.site.displayName)).append(": ");
                    first = false;
                }
                stats.append(mf.formatCount(c2.count)).append(" / ").append(p).append("%");

                // MODE, total size
                stats.append(" of ").append(c2.mode).append(" ");
                stats.append(mf.formatSize(c2.totalSize)).append(", ");

                int[] list = c2.samples();
                if (list != null) {
                    for (int oid : list) {
                        // Zero ids mark unused sample slots and are never described.
                        if (oid != 0) typicalIds.add(oid);
                    }
                }
            }
        });


        // Drops the trailing ", " of the last entry. With no entries it cuts the ": " after the
        // size instead.
        stats.setLength(stats.length() - 2);

        List<String[]> topObjects = null;
        // topObjects stays null when no sample ids were collected.
        if (typicalIds.size() > 0) {
            topObjects = analysis.valueFormatter.describeEach(typicalIds.toIntArray(), mf,
                    "Random sample of non-empty containers", n.count == 1);
        }

        return new Report(bytes, count, stats.toString(), topObjects, node, path, coll);
    }

    @Override
    public final boolean isSummable() {
        return true;
    }

    @Override
    public final void mergeWith(DupStats other) {
        ContainerStats that = (ContainerStats) other;
        accumulate(that);

        entries.mergeFrom(that.entries);
    }

    /**
     * Similarity of 2 sets of collections is a percent value of how many entries are similar between those 2 sets.
     * In addition, array entries add a score for how close their average sample lengths (and, for byte arrays,
     * their contents) are.
     */
    @Override
    public final int similarity(DupStats other, HeapAnalysis analysis, SimilarityCache cache) {
        // other must be a ContainerStats; any other type throws ClassCastException here.
        EntryTable that = ((ContainerStats) other).entries;

        List<HeapTrace> entries = this.entries.entryList();

        int matches = 0;
        int cap = 0;

        HeapIndex heapIndex = analysis.snapshot.heapIndex;

        // Each matched entry adds an equal share of 100; e.g. 3 matches out of 4 entries give 75,
        // and bonuses in cap are added on top.
        for (HeapTrace e : entries) {
            HeapTrace match = that.find(e.site, e.mode);
            if (match == null) continue;

            matches++;

            // Empty and single-element containers get no bonus.
            boolean emptyOrSingle = e.mode == ShapeKind.EMPTY || e.mode == ShapeKind.LEN_ZERO ||
                    e.mode == ShapeKind.LEN_ONE | e.mode == ShapeKind.SINGLE_ELEM;

            if (!emptyOrSingle && e.site.isArray()) {
                // Compare the average lengths of the sampled arrays.
                // For a bonus, if we identify that it's a byte array, use char histogram similarity
                int[] samples1 = e.samples();
                int[] samples2 = match.samples();
                int partialScore = CharHistogram.ratio(CharHistogram.averageLength(samples1, heapIndex),
                        CharHistogram.averageLength(samples2, heapIndex));
                cap += partialScore;
                // For byte arrays, compare the contents too
                if (partialScore>=95 && e.site.displayName.equals("byte[]")) {
                    // Contents are compared only when average lengths scored at least 95 and the
                    // type is byte[].
                    CharHistogram h1 = CharHistogram.fromByteArrays(samples1, heapIndex);
                    // The histogram of the other group's entry may already be cached from an earlier comparison
                    if (cache.cachedHistogram == null) cache.cachedHistogram = new IdentityHashMap<HeapTrace, CharHistogram>();
                    // The cache is keyed by entry identity and reused across calls, so the other
                    // side's histogram is built once per entry. h1 is rebuilt on every call.
                    CharHistogram h2 = ((Map<HeapTrace, CharHistogram>) cache.cachedHistogram)
                            .computeIfAbsent(match, m -> CharHistogram.fromByteArrays(samples2, heapIndex));
                    cap += h2.similarity(h1);
                }
            }
        }

        // This group must hold at least one entry, otherwise the integer division throws.
        return matches*100/entries.size()+cap;
    }

    /** Split this group by array or collection types. */
    @Override
    public final List split(HeapAnalysis analysis) {
        // Groups with a positive path id are never split.
        if (isLive()) {
            return null;
        }

        List<HeapTrace> vals = entries.sortedEntries();

        // distinct keeps the size order, so the parts come out largest type first.
        String[] typeNames = vals.stream().map(s -> s.site.name).distinct().toArray(String[]::new);
        // Bail out if we have just one type of array / collection
        if (typeNames.length == 1) return null;

        List result = new ArrayList(typeNames.length);

        for (String tn : typeNames) {
            // Every part keeps this group's node.
            ContainerStats newPart = new ContainerStats(node);
            // Each part gets the entries and totals of its own type
            for (Iterator iter = vals.iterator(); iter.hasNext();) {
                HeapTrace stats = (HeapTrace) iter.next();
                if (stats.site.name.equals(tn)) {
                    newPart.entries.addEntry(stats);
                    // Totals of each part are rebuilt from its own entries rather than taken from
                    // this group.
                    newPart.bytes += stats.totalSize;
                    newPart.count += stats.count;
                }
            }
            result.add(newPart);
        }
        return result;
    }

    @Override
    public final DupStats copy() {
        ContainerStats result = new ContainerStats(node);
        result.mergeWith(this);
        return result;
    }
}
