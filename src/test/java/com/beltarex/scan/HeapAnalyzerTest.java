/*
 * Runs HeapAnalyzer over the fixture heap dump and checks each kind of finding against the
 * HeapFixture static fields built to cause it. A finding is located by walking its cluster key's
 * path up to the GC roots and matching a HeapFixture static field by name. Most tests share one
 * default scan. A second, stricter scan, with a higher trailing-zero threshold and an extra class,
 * is built on first use. Each scan sets LicenseManager.licensed only around analyze, so a
 * HeapAnalyzer built directly, as in the licence test, still meets the check.
 */
package com.beltarex.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltarex.HeapFixture;
import com.beltarex.analysis.DecayCounter;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.HeapObject;
import com.beltarex.analysis.ProblemKind;
import com.beltarex.collect.GCRootPath;
import com.beltarex.collect.PathNode;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.model.StaticFieldReference;
import com.beltarex.hprof.cache.HeapDumpReader;
import com.beltarex.license.AnalysisConfig;
import com.beltarex.license.LicenseException;
import com.beltarex.license.LicenseManager;
import com.beltarex.license.ObjectStats;
import com.beltarex.license.ProblemSink;
import com.beltarex.report.ReportHtmlFormatter;
import com.beltarex.report.ReportLine;
import com.beltarex.report.RetainerTreeBuilder;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The scan on the fixture dump. */
public class HeapAnalyzerTest {
    /**
     * The default scan, filled once before any test runs and only read after that.
     */
    private static HeapAnalysis dump;
    /**
     * Built lazily by strict(); it stays null until the first test that needs it.
     */
    private static HeapAnalysis strict;

    @BeforeAll
    static void scanFixture() throws IOException {
        dump = scan(new ProblemSink("2.10", true));
    }

    private static HeapSnapshot read(ProblemSink config) throws IOException {
        return new HeapDumpReader(HeapFixture.dump(), config).read();
    }

    public static HeapAnalysis scan(ProblemSink config) throws IOException {
        // Reset in finally even if analyze throws, so that the licence test below still sees the
        // flag as false.
        LicenseManager.licensed = true; // the tests begin behind the licence check
        try {
            return new HeapAnalyzer(read(config), config).analyze();
        } finally {
            LicenseManager.licensed = false;
        }
    }

    // whether a cluster of this kind hangs under the fixture's static field
    private static boolean foundUnder(HeapAnalysis context, ProblemKind kind, String field) {
        // Cluster map keys are PathNodes, and a single key under the field is enough.
        return context.clusters.mapFor(kind).keySet().stream().anyMatch(key -> underField((PathNode) key, field));
    }

    private static boolean underField(PathNode path, String field) {
        // Only static fields of HeapFixture count, so a field with the same name in another class
        // does not match.
        return path.getRoot().getRoots().stream().anyMatch(root -> root instanceof StaticFieldReference
                && ((StaticFieldReference) root).fieldName.equals(field)
                && ((StaticFieldReference) root).className.equals("com.beltarex.HeapFixture"));
    }

    private static DecayCounter copiesOf(List<?> duplicates, String className) {
        for (Object d : duplicates) {
            // The counter's index points to the record of one of the equal copies, and that
            // record's class names the group.
            if (dump.snapshot.getRecord(((DecayCounter) d).index).getClassInfo().name.equals(className)) {
                return (DecayCounter) d;
            }
        }
        throw new AssertionError("no duplicates of " + className);
    }

    @Test
    void analyzeStopsWithoutLicence() throws IOException {
        ProblemSink config = new ProblemSink("2.10", true);
        HeapAnalyzer analyzer = new HeapAnalyzer(read(config), config);
        // Without the licence flag, the analysis stops with LicenseException.
        assertThrows(LicenseException.class, analyzer::analyze);
        // The analysis stops early, with progress no further than 33.
        assertTrue(analyzer.getProgress() <= 33);
    }

    @Test
    void equalStringsAreOneDuplicateValue() {
        for (Object d : dump.dupStrings.duplicates) {
            DecayCounter strings = (DecayCounter) d;
            InstanceRecord first = (InstanceRecord) dump.snapshot.getRecord(strings.index);
            if (dump.snapshot.stringReader.readStringValue(first).equals("duplicated fixture string")) {
                // Counts every copy in both fixture arrays, plus the string constant itself.
                int copies = HeapFixture.STRINGS.length + HeapFixture.MORE_STRINGS.length + 1; // and the literal
                assertEquals(copies, strings.initialCount);
                // Wasted bytes count every copy but one: with 5 copies of a 24-byte String, that
                // is 4 * 24 = 96.
                assertEquals((long) (copies - 1) * dump.snapshot.stringClass.instanceSize, strings.initialValue);
                assertTrue(foundUnder(dump, ProblemKind.DUP_STRINGS, "STRINGS"));
                return;
            }
        }
        throw new AssertionError("fixture strings not found as duplicates");
    }

    @Test
    void equalArraysAreDuplicatePrimitiveArrays() {
        // The char[] and int[] copies are both compared with CHAR_COPIES.length, so the fixture
        // must hold as many int[] copies as char[] copies.
        for (String type : new String[] {"[C", "[I"}) {
            DecayCounter copies = copiesOf(dump.dupPrimitiveArrays.duplicates, type);
            long size = dump.snapshot.getRecord(copies.index).getSize();
            assertEquals(HeapFixture.CHAR_COPIES.length, copies.initialCount);
            // As with strings, one copy is needed and the rest are waste, so the expected value is
            // size times (count - 1).
            assertEquals(size * (copies.initialCount - 1), copies.initialValue);
        }
        assertTrue(foundUnder(dump, ProblemKind.DUP_PRIMITIVE_ARRAYS, "CHAR_COPIES"));
        assertTrue(foundUnder(dump, ProblemKind.DUP_PRIMITIVE_ARRAYS, "INT_COPIES"));
    }

    @Test
    void largePrimitiveArraysHaveHighSelfMemory() {
        // the int[]s are the elements of the root array INT_COPIES
        assertTrue(dump.clusters.mapFor(ProblemKind.HIGH_SELF_MEM).keySet().stream()
                .anyMatch(key -> !(key instanceof GCRootPath) && underField((PathNode) key, "INT_COPIES")));
    }

    @Test
    void equalObjectsAreDuplicateObjects() {
        DecayCounter points = copiesOf(dump.dupObjects.duplicates, "com.beltarex.HeapFixture$Point");
        assertEquals(HeapFixture.POINTS.length, points.initialCount);
        assertTrue(foundUnder(dump, ProblemKind.DUP_OTHER_OBJECTS, "POINTS"));
    }

    @Test
    void findsBadCollectionsAndArrays() {
        assertTrue(foundUnder(dump, ProblemKind.BAD_COLLECTIONS, "EMPTY_MAPS"));
        assertTrue(foundUnder(dump, ProblemKind.BAD_COLLECTIONS, "ONE_LISTS"));
        assertTrue(foundUnder(dump, ProblemKind.BAD_OBJ_ARRAYS, "MOSTLY_NULL"));
        assertTrue(foundUnder(dump, ProblemKind.BAD_PRIMITIVE_ARRAYS, "TRAILING_ZEROES"));
        assertTrue(foundUnder(dump, ProblemKind.BOXED_NUMBERS, "BOXED_NUMBERS"));
        assertTrue(foundUnder(dump, ProblemKind.BAD_WEAK_HM, "SELF_WEAK_MAP"));
    }

    @Test
    void countsDirectBufferCapacity() {
        assertTrue(foundUnder(dump, ProblemKind.DIRECT_BBS, "DIRECT"));
        // The first stat must be at least the capacity of the fixture's buffer.
        assertTrue(dump.directBufferStats()[0] >= HeapFixture.DIRECT.capacity());
    }

    // the fixture dump with the field name "capacity" spelt otherwise: the buffer's size is its deallocator's
    @Test
    void directBufferWithoutCapacityFieldTakesDeallocatorSize(@TempDir File dir) throws IOException {
        // Edits a copy of the dump's bytes, leaving the fixture file as it is.
        byte[] bytes = Files.readAllBytes(HeapFixture.dump().toPath());
        ByteBuffer hprof = ByteBuffer.wrap(bytes);
        // Skips the null-terminated format string, then reads the u4 identifier size and the u8
        // timestamp.
        hprof.position("JAVA PROFILE 1.0.2".length() + 1);
        int idSize = hprof.getInt();
        hprof.getLong();
        while (hprof.hasRemaining()) {
            // Each record is a u1 tag, a u4 time offset and a u4 body length.
            byte tag = hprof.get();
            hprof.getInt();
            int length = hprof.getInt();
            int body = hprof.position();
            // Tag 1 is a UTF-8 string record: an identifier of idSize bytes, followed by the text.
            if (tag == 1 && new String(bytes, body + idSize, length - idSize, StandardCharsets.UTF_8).equals("capacity")) {
                // Changing only the first letter keeps the length the same, so every offset in the
                // file stays valid.
                bytes[body + idSize] = 'k';
            }
            // Jumps to the next record, whatever the tag was.
            hprof.position(body + length);
        }
        File renamed = new File(dir, "renamed.hprof");
        Files.write(renamed.toPath(), bytes);
        HeapSnapshot snapshot = new HeapDumpReader(renamed, new ProblemSink("2.10", true)).read();
        InstanceRecord direct = (InstanceRecord) HeapFixture.staticRoot(snapshot, "DIRECT").resolve(snapshot);
        // Index 1 of readSizes must still give the capacity, which is now taken from the buffer's
        // deallocator.
        assertEquals(HeapFixture.DIRECT.capacity(), new DirectBufferResolver(snapshot).readSizes(direct)[1]);
    }

    // -min_trailing_zeroes_percent 70 and -extra_classes HeapFixture$Item
    private static synchronized HeapAnalysis strict() throws IOException {
        // synchronized so that two tests cannot build the scan twice.
        if (strict == null) {
            ProblemSink config = new ProblemSink("2.10", true);
            // With this setting, trailing zeroes under 70 percent of an array are not reported.
            config.trailingZeroPercent = 70;
            config.addExtraClasses("com.beltarex.HeapFixture$Item");
            strict = scan(config);
        }
        return strict;
    }

    @Test
    void trailingZeroesBelowTheSettingAreNoFinding() throws IOException {
        HeapAnalysis strict = strict();
        // The TRAILING_ZEROES arrays fall under 70 percent, while MOSTLY_NULL is still found, so
        // only the setting changed the result.
        assertFalse(foundUnder(strict, ProblemKind.BAD_PRIMITIVE_ARRAYS, "TRAILING_ZEROES"));
        assertTrue(foundUnder(strict, ProblemKind.BAD_OBJ_ARRAYS, "MOSTLY_NULL"));
    }

    @Test
    void countsLongReferenceChains() {
        assertTrue(dump.longChainCount > 0);
        assertTrue(foundUnder(dump, ProblemKind.LONG_REF_CHAIN, "CHAIN"));
    }

    @Test
    void liveAndGarbageAddUpToTheHeap() {
        long garbageCount = 0;
        long garbageBytes = 0;
        // Garbage is counted in four buckets, at indices 0 to 3.
        for (int g = 0; g < 4; g++) {
            garbageCount += dump.garbageCountAt(g);
            garbageBytes += dump.garbageBytesAt(g);
        }
        // Every object in the snapshot is either live or in one of the buckets, and the same holds
        // for bytes.
        assertEquals(dump.snapshot.objectCount, dump.liveCount + garbageCount);
        assertEquals(dump.totalBytes(), dump.liveBytes + garbageBytes);
        assertTrue(garbageCount > 0);
    }

    @Test
    void rootPathsComeByRetainedSize() {
        List<?> roots = dump.rootPaths;
        // Starting at Long.MAX_VALUE lets the first root pass; each later root must be no bigger
        // than the one before.
        long previous = Long.MAX_VALUE;
        for (Object root : roots) {
            long size = ((GCRootPath) root).getShallowSize();
            assertTrue(size <= previous);
            previous = size;
        }
        // At least one entry is a grouping rather than a real GC root.
        assertTrue(roots.stream().anyMatch(r -> !((GCRootPath) r).isRealRoot()));
    }

    // each root's tree: the objects on the self node of their class, with what they retain; a nested Builder
    // under a static root that retains over 5% of the heap is a leak candidate
    @Test
    void rootTreesAndLeakCandidates() {
        ProblemSink sink = new ProblemSink("2.10", true);
        // The threshold comes from the sink's setting for this heap size, as it would in a real
        // report.
        AnalysisConfig config = new AnalysisConfig(dump.totalBytes(), sink.thresholdFor(dump.totalBytes()));
        ReportHtmlFormatter formatter = new ReportHtmlFormatter(config, new ObjectStats(dump.totalBytes(), ReportHtmlFormatter.lessThanCode()));
        RetainerTreeBuilder trees = new RetainerTreeBuilder(dump, formatter, config, false);
        List<ReportLine> lines = new ArrayList<>();
        GCRootPath chunk = rootOf("NETTY_CHUNK");
        // false means the chunk is not a leak candidate.
        assertFalse(trees.buildReport(chunk, lines));
        assertEquals(5, lines.size()); // Object[], its elements, PoolChunk, .memory, byte[]
        assertTrue(lines.get(0).text.contains("Object[]</t-c> &searr;" + formatter.formatBytes(chunk.getShallowSize())), lines.get(0).text);
        // The byte[] line shows 4 << 20 = 4,194,304 bytes, which is 4 MiB.
        assertTrue(lines.get(4).text.contains("byte[]</t-c> &searr;" + formatter.formatBytes(4 << 20)), lines.get(4).text);
        lines.clear();
        // true marks the Builder root as a leak candidate.
        assertTrue(trees.buildReport(rootOf("BUILDER"), lines));
        assertTrue(lines.get(0).text.contains("HeapFixture$CacheBuilder") && lines.get(0).text.contains("LEAK CANDIDATE"));
    }

    private static GCRootPath rootOf(String field) {
        // Takes the first real root under the field; get() throws if there is none.
        return ((List<GCRootPath>) dump.rootPaths).stream().filter(r -> r.isRealRoot() && underField(r, field)).findFirst().get();
    }

    @Test
    void extraClassIsListedAlthoughSmall() throws IOException {
        ClassInfo item = dump.snapshot.findClass("com.beltarex.HeapFixture$Item");
        // The threshold is 1 percent of the heap; a class as small as Item falls below it unless
        // it is listed as an extra class.
        long threshold = dump.totalBytes() / 100;
        // The default scan leaves Item out of the top classes.
        assertFalse(dump.classGroupStats().topBy(threshold, (HeapObject h) -> h.implInclusiveSize.get()).contains(item.getStats()));

        HeapAnalysis extra = strict();
        HeapObject stats = extra.snapshot.findClass("com.beltarex.HeapFixture$Item").getStats();
        // The strict scan, which has Item among its extra classes, lists it despite the same
        // threshold.
        assertTrue(extra.classGroupStats().topBy(threshold, (HeapObject h) -> h.implInclusiveSize.get()).contains(stats));
    }
}
