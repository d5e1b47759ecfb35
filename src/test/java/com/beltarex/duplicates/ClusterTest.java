/*
 * Tests duplicate groups built from fixture objects: a string Cluster, ContainerStats over byte
 * arrays, MapDupStats and a Cluster of large objects. It checks that copies keep their samples and
 * similarity, that each shape is matched with its own kind, and how many lines a report has. The
 * snapshot, analysis and one CachedRootPath node are built once and shared by every group.
 */
package com.beltarex.duplicates;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.beltarex.HeapFixture;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.ShapeKind;
import com.beltarex.collect.CachedRootPath;
import com.beltarex.collect.PathNode;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.ObjectArrayRecord;
import com.beltarex.hprof.cache.HeapDumpReader;
import com.beltarex.license.AnalysisConfig;
import com.beltarex.license.MarkupFormatter;
import com.beltarex.license.ProblemSink;
import com.beltarex.license.SimilarityCache;
import java.io.IOException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Duplicate groups of fixture objects: their samples through copies and merges, similarity and reports. */
class ClusterTest {
    private static HeapSnapshot snapshot;
    private static HeapAnalysis analysis;
    private static PathNode node;

    @BeforeAll
    static void readDump() throws IOException {
        snapshot = new HeapDumpReader(HeapFixture.dump(), new ProblemSink("2.10", true)).read();
        analysis = new HeapAnalysis(snapshot, null);
        node = new CachedRootPath(snapshot);
    }

    // the first element of the array held by the static field
    private static HeapRecord first(String field) {
        return snapshot.getRecord(((ObjectArrayRecord) HeapFixture.staticRoot(snapshot, field).resolve(snapshot)).readIds()[0]);
    }

    @Test
    void copyOfSampledStringClusterIsAsSimilarAsTheCluster() {
        Cluster strings = new Cluster(node, false, false);
        // Each element of STRINGS is added with its own size.
        for (int id : ((ObjectArrayRecord) HeapFixture.staticRoot(snapshot, "STRINGS").resolve(snapshot)).readIds()) {
            strings.addObject(snapshot.getRecord(id), snapshot.getRecord(id).getSize());
        }
        int similarity = strings.similarity(strings, analysis, new SimilarityCache());
        // A copy compares with the cluster exactly as the cluster compares with itself.
        assertEquals(similarity, strings.copy().similarity(strings, analysis, new SimilarityCache()));
    }

    @Test
    void byteArraysOfEachShapeAreComparedWithTheirOwnMatch() {
        ContainerStats[] groups = {new ContainerStats(node), new ContainerStats(node)};
        for (ContainerStats group : groups) {
            for (String field : new String[] {"STRINGS", "STACK_TRACES"}) {
                // Each string's backing byte array is taken; STRINGS is added as SMALL and
                // STACK_TRACES as SPARSE, the same in both groups.
                HeapRecord bytes = snapshot.stringReader.findValueRecord((InstanceRecord) first(field));
                group.add(bytes, field.equals("STRINGS") ? ShapeKind.SMALL : ShapeKind.SPARSE, bytes.getSize());
            }
        }
        // both entries match, with equal lengths and contents
        assertEquals(100 + 2 * (100 + 100), groups[0].similarity(groups[1], analysis, new SimilarityCache()));
    }

    @Test
    void copiesOfMergedMapGroupsKeepTheSamples() {
        MapDupStats maps = new MapDupStats(node);
        maps.add(2, new int[] {11, 12, -1, 21, 22, -1}, 100);
        // Even a copy of a copy still holds the first sample array.
        assertArrayEquals(maps.arrays()[0], ((MapDupStats) maps.copy().copy()).arrays()[0]);
    }

    @Test
    void biggestObjectsOfTwoClassesAreEachListedOnce() {
        // Built with the four-flag constructor.
        Cluster humongous = new Cluster(node, false, false, false);
        for (String field : new String[] {"INT_COPIES", "CHAR_COPIES"}) {
            humongous.addObject(first(field), first(field).getSize());
        }
        // the header and one line for each object
        assertEquals(3, humongous.report(new AnalysisConfig(1L << 30, 1), null, analysis, MarkupFormatter.plain()).details.size());
    }
}
