package com.beltarex.analysis;

import com.beltarex.collect.PathNode;
import com.beltarex.collect.Sampler;
import com.beltarex.duplicates.DupStats;
import com.beltarex.license.AnalysisConfig;
import com.beltarex.license.MarkupFormatter;
import com.beltarex.license.SimilarityCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Turns the clusters of one problem kind into report entries: full reference chains (primary),
// clusters merged by the path node nearest to their objects (secondary) and a sample of the rest (tertiary)
final class ClusterMerger {
    private static final int MIN_SIMILARITY = 100;
    private static final int MAX_LIVE_STARTS = 5;
    private static final int SAMPLE_SIZE = 10;

    private final List<DupStats> clusters;
    private final AnalysisConfig cfg;
    private final HeapAnalysis heap;
    private final MarkupFormatter out;
    /**
     * Volatile so that progressPercent can be polled from another thread while mergeAll runs.
     */
    private volatile int done;
    private int steps = 1;

    ClusterMerger(List<DupStats> clusters, ProblemKind kind, AnalysisConfig cfg, HeapAnalysis heap, MarkupFormatter out) {
        this.clusters = clusters;
        this.cfg = cfg;
        this.heap = heap;
        this.out = out;
    }

    final AnalysisResult mergeAll() {
        List<DupStats> all = new ArrayList<>(DupStats.splitAll(clusters, heap));
        // Biggest first. Long.signum keeps the long difference from being cut down to an int.
        all.sort((a, b) -> Long.signum(b.getSize() - a.getSize()));
        // Each cluster is one step in the primary pass and one in the merge pass. The extra step
        // is reached only at the end: 10 clusters give 21 steps, so progress stays at 95% until
        // done = steps.
        steps = 2 * all.size() + 1;

        // Clusters of equal nearest path nodes (a field, array, list or map of one class), biggest first
        Map<PathNode, List<DupStats>> byNode = new HashMap<>();
        for (DupStats c : all) {
            byNode.computeIfAbsent(c.node, k -> new ArrayList<>()).add(c);
        }

        List<Report> primary = new ArrayList<>();
        for (DupStats c : all) {
            if (c.getBytes() >= cfg.threshold) {
                // Only garbage clusters get similar live clusters attached as starts; live ones
                // pass null.
                primary.add(c.report(cfg, c.isLive() ? null : liveStarts(c, byNode.get(c.node)), heap, out));
            }
            done++;
        }

        // Merged clusters, each with the index of the list of paths it came from; a cluster is compared
        // with the first cluster of a group, as merged copies keep their samples in another form
        List<IndexedValue> groups = new ArrayList<>();
        List<List<PathNode>> paths = new ArrayList<>();
        List<DupStats> firsts = new ArrayList<>();
        for (List<DupStats> sameNode : byNode.values()) {
            int first = groups.size();
            for (DupStats c : sameNode) {
                // A fresh cache for every cluster, so cached similarities never carry over between
                // clusters.
                SimilarityCache cache = new SimilarityCache();
                int i = first;
                // The search only covers groups of this node, from index first on. It stops at a
                // group whose first cluster is summable (taken without comparing) or at least
                // MIN_SIMILARITY similar.
                while (i < groups.size() && !firsts.get(i).isSummable()
                        && firsts.get(i).similarity(c, heap, cache) < MIN_SIMILARITY) {
                    i++;
                }
                if (i == groups.size()) {
                    groups.add(new IndexedValue(paths.size(), c));
                    paths.add(new ArrayList<>());
                    firsts.add(c);
                } else {
                    IndexedValue g = groups.get(i);
                    if (paths.get(g.index).size() == 1) {
                        // the first merge goes into a copy: the cluster itself stays as reported above
                        groups.set(i, g = new IndexedValue(g.index, g.value.copy()));
                    }
                    g.value.mergeWith(c);
                }
                // The path list is reached through g.index, not i, because the groups are
                // re-sorted below while paths keep their order.
                paths.get(groups.get(i).index).add(c.node);
                done++;
            }
        }
        groups.sort((a, b) -> Long.signum(b.value.getBytes() - a.value.getBytes()));

        List<Report> secondary = new ArrayList<>();
        IndexedValue[] sample = new IndexedValue[SAMPLE_SIZE];
        int rest = 0;
        for (IndexedValue g : groups) {
            if (g.value.getBytes() >= cfg.threshold) {
                secondary.add(g.value.report(cfg, paths.get(g.index), heap, out));
            } else {
                // the sampler decides whether this group takes one of the sample slots
                if (Sampler.sampleWithin(rest, SAMPLE_SIZE)) {
                    // Slot rest % SAMPLE_SIZE, so a later sampled group replaces an earlier one:
                    // group 23 goes into slot 3.
                    sample[rest % SAMPLE_SIZE] = g;
                }
                rest++;
            }
        }

        List<Report> tertiary = new ArrayList<>();
        // Slots stay null when fewer groups fell below the threshold than there are slots.
        for (IndexedValue g : sample) {
            if (g != null) {
                tertiary.add(g.value.report(cfg, paths.get(g.index), heap, out));
            }
        }
        done = steps;
        // The count covers every merged group, reported or not.
        return new AnalysisResult(primary, secondary, tertiary, groups.size());
    }

    // Live clusters at the same kind of node, similar to the given garbage cluster, as report entries
    private List<Report> liveStarts(DupStats garbage, List<DupStats> sameNode) {
        // Stays null, not empty, when no live cluster is similar enough.
        List<Report> starts = null;
        SimilarityCache cache = new SimilarityCache();
        for (DupStats c : sameNode) {
            if (c.isLive() && c.similarity(garbage, heap, cache) >= MIN_SIMILARITY) {
                if (starts == null) {
                    starts = new ArrayList<>();
                }
                starts.add(c.report(cfg, null, heap, out));
                // At most MAX_LIVE_STARTS live clusters are reported per garbage cluster.
                if (starts.size() == MAX_LIVE_STARTS) {
                    break;
                }
            }
        }
        return starts;
    }

    final int progressPercent() {
        return done * 100 / steps;
    }
}
