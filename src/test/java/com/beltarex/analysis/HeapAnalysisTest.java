/*
 * Tests HeapAnalysis on the fixture heap dump, which is read once into a snapshot shared by all
 * tests. Clusters are fed by hand through the analysis's clusters object, mimicking the scan, and
 * analyze then turns them into primary and secondary reports that are checked for weight, object
 * count, chain and payload. Value descriptions come from valueFormatter, and JVM details come from
 * javaVersion and jvmInfo, either guessed from the dump or taken from a flags string.
 */
package com.beltarex.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltarex.HeapFixture;
import com.beltarex.collect.CachedRootPath;
import com.beltarex.collect.GCRootPath;
import com.beltarex.collect.PathNode;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.ObjectArrayRecord;
import com.beltarex.hprof.cache.HeapDumpReader;
import com.beltarex.license.AnalysisConfig;
import com.beltarex.license.MarkupFormatter;
import com.beltarex.license.ProblemSink;
import java.io.IOException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HeapAnalysisTest {
    /**
     * Read once in readDump; each test builds its own HeapAnalysis over it.
     */
    private static HeapSnapshot snapshot;

    @BeforeAll
    static void readDump() throws IOException {
        snapshot = new HeapDumpReader(HeapFixture.dump(), new ProblemSink("2.10", true)).read();
    }


    private static PathNode elementsNode(String field) {
        // Builds the root path of the static field and asks it for the child node under which the
        // array's elements sit, keyed by the array's class. The field's root is looked up twice,
        // once for the path and once for the class.
        return GCRootPath.ofRoot(HeapFixture.staticRoot(snapshot, field), snapshot).getArrayChild(HeapFixture.staticRoot(snapshot, field).resolve(snapshot).getClassInfo());
    }

    // The elements of the array held by the static field, under the given path node, as the scan would add them
    private static long addElements(String field, PathNode node, HeapAnalysis analysis, boolean strings) {
        // Every string element is recorded under the id of the first element of STRINGS, so all of
        // them, from either field, count as copies of one value.
        int firstString = ((ObjectArrayRecord) HeapFixture.staticRoot(snapshot, "STRINGS").resolve(snapshot)).readIds()[0];
        int[] ids = ((ObjectArrayRecord) HeapFixture.staticRoot(snapshot, field).resolve(snapshot)).readIds();
        long bytes = 0;
        for (int id : ids) {
            HeapRecord element = snapshot.getRecord(id);
            bytes += element.getSize();
            // Each element's size goes into slot 0 of the node as well as into the cluster, as the
            // scan would add it.
            node.addSize(element.getSize(), 0);
            if (strings) {
                analysis.clusters.addDupStrings(firstString, element.getSize(), false, node);
            } else {
                analysis.clusters.addHighSelfMem(element, element.getSize(), node);
            }
        }
        // The byte sum is returned so that tests can compare it with a report's weight.
        return bytes;
    }

    private static String chain(Report report) {
        // Joins the described chain with " <- ", so the static field that holds the array comes
        // last.
        return String.join(" <- ", report.root.describeChain(snapshot, MarkupFormatter.plain()));
    }

    @Test
    void clusterComesOutAsFullChainNamingTheStaticField() {
        // A null flags string means no JVM flags are given.
        HeapAnalysis analysis = new HeapAnalysis(snapshot, null);
        long bytes = addElements("ITEMS", elementsNode("ITEMS"), analysis, false);
        // The config's first value is the heap total, here 1L << 30 = 1,073,741,824 bytes; the
        // threshold of 1 byte lets any cluster through.
        AnalysisResult result = analysis.analyze(ProblemKind.HIGH_SELF_MEM, new AnalysisConfig(1L << 30, 1), MarkupFormatter.plain());
        assertEquals(1, result.primaryEntries.size());
        Report report = result.primaryEntries.get(0);
        assertEquals(bytes, report.weight);
        // A report's size is its object count, here one per element of ITEMS.
        assertEquals(HeapFixture.ITEM_COUNT, report.size);
        assertTrue(chain(report).endsWith("com.beltarex.HeapFixture.ITEMS"), chain(report));
        assertEquals("com.beltarex.HeapFixture$Item", report.payload);
    }

    @Test
    void clustersUnderTheSameFieldMergeAndSmallOnesAreNoFullChains() {
        HeapAnalysis analysis = new HeapAnalysis(snapshot, null);
        long big = addElements("STRINGS", elementsNode("STRINGS"), analysis, true);
        long small = addElements("MORE_STRINGS", elementsNode("MORE_STRINGS"), analysis, true);
        // With the threshold at small + 1, the MORE_STRINGS cluster alone falls below it, so only
        // STRINGS gets a primary chain while the secondary entry merges both clusters.
        AnalysisResult result = analysis.analyze(ProblemKind.DUP_STRINGS, new AnalysisConfig(1L << 30, small + 1), MarkupFormatter.plain());
        assertEquals(1, result.primaryEntries.size());
        assertTrue(chain(result.primaryEntries.get(0)).endsWith("HeapFixture.STRINGS"));
        assertEquals(1, result.secondaryEntries.size());
        Report merged = result.secondaryEntries.get(0);
        assertEquals(big + small, merged.weight);
        assertEquals(HeapFixture.STRINGS.length + HeapFixture.MORE_STRINGS.length, merged.size);
        // all copies of the one value are counted together
        assertEquals(String.format("%,d", merged.size), merged.details.get(1)[0]);
        assertEquals(1, result.totalCount);
    }

    @Test
    void similarClustersMergeAndGarbageGetsTheLiveChainsItMayStartAs() {
        HeapAnalysis analysis = new HeapAnalysis(snapshot, null);
        // With the strings flag false, both string arrays go in through addHighSelfMem rather than
        // as duplicate strings.
        long bytes = addElements("STRINGS", elementsNode("STRINGS"), analysis, false);
        bytes += addElements("MORE_STRINGS", elementsNode("MORE_STRINGS"), analysis, false);
        // A CachedRootPath node is used here as the garbage root: the same MORE_STRINGS elements
        // are added a second time under it.
        PathNode garbage = new CachedRootPath(snapshot).getArrayChild(HeapFixture.staticRoot(snapshot, "STRINGS").resolve(snapshot).getClassInfo());
        bytes += addElements("MORE_STRINGS", garbage, analysis, false);
        AnalysisResult result = analysis.analyze(ProblemKind.HIGH_SELF_MEM, new AnalysisConfig(1L << 30, 1), MarkupFormatter.plain());
        assertEquals(3, result.primaryEntries.size());
        for (Report chain : result.primaryEntries) {
            // Only the report rooted at the garbage node carries a trace, listing the two live
            // chains; the live reports have none.
            assertEquals(chain.root == garbage ? 2 : null, chain.trace == null ? null : chain.trace.size());
        }
        assertEquals(1, result.secondaryEntries.size());
        // The one secondary entry merges all three clusters, so its weight is the sum of all bytes
        // added.
        assertEquals(bytes, result.secondaryEntries.get(0).weight);
    }

    private static String describe(String field) {
        HeapAnalysis analysis = new HeapAnalysis(snapshot, null);
        // Describes the object held by the static field in plain markup.
        return analysis.valueFormatter.describe((HeapRecord) HeapFixture.staticRoot(snapshot, field).resolve(snapshot), MarkupFormatter.plain());
    }

    @Test
    void describesFixtureObjectsWithTheirValues() {
        assertEquals("\"" + HeapFixture.TEXT + "\"", describe("TEXT"));
        // A map is shown with its generic types, size and capacity, and its entries in the order
        // one, two, three.
        assertEquals("java.util.HashMap<java.lang.String, java.lang.Integer>(size: 3, capacity: 16) "
                + "{(key:\"one\", val:(1)), (key:\"two\", val:(2)), (key:\"three\", val:(3))}", describe("MAP"));
        assertEquals("java.lang.Integer(123456)", describe("BOXED"));
        assertEquals("java.util.Date(" + HeapFixture.DATE + ")", describe("DATE"));
        assertEquals("java.util.Optional(class java.lang.Thread)", describe("TYPE"));
        assertEquals("java.math.BigInteger(" + HeapFixture.BIG + ")", describe("BIG"));
        // 20 of the 21 elements are shown
        assertTrue(describe("MORE_STRINGS").endsWith("\"duplicated fixture string\", ...}"));
    }

    @Test
    void givesJavaVersionAndGuessesG1FromTheDump() {
        HeapAnalysis analysis = new HeapAnalysis(snapshot, null);
        // The fixture dump is taken by this test JVM, whose dumping thread has a HeapFixture.dump
        // frame, so the versions match.
        assertEquals(System.getProperty("java.version"), analysis.javaVersion());
        JvmInfo info = analysis.jvmInfo();
        assertEquals(Runtime.version().feature(), info.javaVersion);
        // a dump holds no JVM flags: from Java 9 on the GC is taken to be G1
        assertEquals(GcType.G1, info.gcType);
        assertEquals("quite possibly uses G1 Garbage Collector", info.gcDescription());
        // Without flags the GC is only guessed, and the description says so with "quite possibly".
        assertFalse(info.isGcConfident());
    }

    @Test
    void takesGcAndHeapSizeFromGivenFlagsWhenTheDumpHasNone() {
        // When flags are given, the GC and maximum heap are read from them: -Xmx512m gives 512L <<
        // 20 = 536,870,912 bytes.
        JvmInfo info = new HeapAnalysis(snapshot, "-Xmx512m -XX:+UseParallelGC").jvmInfo();
        assertEquals(GcType.PARALLEL, info.gcType);
        assertTrue(info.isGcConfident());
        assertEquals(512L << 20, info.maxHeapSize);
    }
}
