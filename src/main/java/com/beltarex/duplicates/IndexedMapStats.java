package com.beltarex.duplicates;

import com.beltarex.collect.IntArrayChunks;
import com.beltarex.collect.PathNode;

/** Map statistics merged from other map groups; keeps the entry samples of each merged group. */
final class IndexedMapStats extends MapDupStats {
    /**
     * All three sets are added to in every merge, so they grow together.
     */
    private final IntArrayChunks keySets = new IntArrayChunks();
    private final IntArrayChunks valueSets = new IntArrayChunks();
    private final IntArrayChunks sourceSets = new IntArrayChunks();

    IndexedMapStats(PathNode path) {
        super(path);
    }

    @Override
    public final void mergeWith(DupStats other) {
        // stats for known hash maps store element samples, copy them to sample sets
        MapDupStats dupGroup = ((MapDupStats) other);
        if (other instanceof IndexedMapStats) {
            // merged groups keep theirs in sample sets
            IndexedMapStats merged = (IndexedMapStats) other;
            this.keySets.addAll(merged.keySets);
            this.valueSets.addAll(merged.valueSets);
            this.sourceSets.addAll(merged.sourceSets);
        } else {
            // A plain map group contributes its fixed 20-slot arrays along with its count.
            this.keySets.add(dupGroup.keys, dupGroup.count);
            this.valueSets.add(dupGroup.values, dupGroup.count);
            this.sourceSets.add(dupGroup.sources, dupGroup.count);
        }

        // accumulate only sums bytes and count; badPairs is summed separately below.
        accumulate(other);

        this.badPairs += dupGroup.badPairs;
    }

    @Override
    protected final int[][] arrays() {
        // Order must stay keys, values, sources, as report and commonClasses index them that way.
        return new int[][]{keySets.sample(), valueSets.sample(), sourceSets.sample()};
    }

    @Override
    public final DupStats copy() {
        // Builds a fresh group and merges this one in, so the sample sets are copied over.
        return super.toMapGroup();
    }
}
