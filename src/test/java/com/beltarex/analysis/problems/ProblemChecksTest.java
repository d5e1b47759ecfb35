/*
 * Renders each problem check against one analysis of the fixture dump and looks for key phrases in
 * its text. analyzeFixture scans the dump once with a sink that carries JVM flags; the threshold
 * comes from the sink for the dump's total bytes; and the config and HTML formatter are built from
 * the same totals, so every check sees the same settings. A check is given either an
 * AnalysisResult that analyze produced for one ProblemKind, or only the dump, and render returns
 * its report content.
 */
package com.beltarex.analysis.problems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltarex.analysis.AnalysisResult;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.ProblemKind;
import com.beltarex.analysis.ReportIndex;
import com.beltarex.collect.FieldPath;
import com.beltarex.license.AnalysisConfig;
import com.beltarex.license.ObjectStats;
import com.beltarex.license.ProblemSink;
import com.beltarex.report.ReportHtmlFormatter;
import com.beltarex.scan.HeapAnalyzerTest;
import java.io.IOException;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each check on the fixture dump's analysis, as HeapReport runs it. Without the licence server's confirmation
 * the checks write their free-mode texts.
 */
class ProblemChecksTest {
    private static ProblemSink sink;
    private static HeapAnalysis dump;
    private static long threshold;
    private static AnalysisConfig config;
    private static ReportHtmlFormatter formatter;

    @BeforeAll
    static void analyzeFixture() throws IOException {
        sink = new ProblemSink("2.10", true);
        // Set before the scan, as if read from a flags file; the JVM flags test below expects text
        // that follows from these values, such as the missing -Xms.
        sink.jvmFlags = "-Xmx2g -XX:G1HeapRegionSize=8m -XX:MaxDirectMemorySize=20m"; // -jvm_flags_file
        dump = HeapAnalyzerTest.scan(sink);
        // The reporting threshold is derived from the dump's total bytes, and the same value is
        // passed to every check.
        threshold = sink.thresholdFor(dump.totalBytes());
        config = new AnalysisConfig(dump.totalBytes(), threshold);
        formatter = new ReportHtmlFormatter(config, new ObjectStats(dump.totalBytes(), ReportHtmlFormatter.lessThanCode()));
    }

    private static String render(ReportBase check) {
        // Content is empty when a check has nothing to report, as the Long.MAX_VALUE case shows.
        return check.renderReport().getContent();
    }

    private static AnalysisResult result(ProblemKind kind) {
        // Each call runs a fresh analysis for one kind with the shared config and formatter.
        return dump.analyze(kind, config, formatter);
    }

    @Test
    void duplicateStrings() {
        String text = render(new DuplicateStringsProblem(dump, dump.dupStrings, result(ProblemKind.DUP_STRINGS), formatter, threshold, sink));
        assertTrue(text.contains("duplicate strings is"), text);
        assertTrue(text.contains("it is not difficult to fix duplicate strings"), text);
    }

    @Test
    void badCollectionsAndNothingAboveTheirWaste() {
        AnalysisResult collections = result(ProblemKind.BAD_COLLECTIONS);
        String text = render(new BadCollectionsReport(dump, dump.collectionStats(), collections, formatter, threshold, sink));
        assertTrue(text.contains("bad collections is"), text);
        assertTrue(text.contains("These are collections that are empty, underutilized etc."), text);
        // No collection waste can reach a threshold of Long.MAX_VALUE, so the same check then
        // renders nothing.
        assertEquals("", render(new BadCollectionsReport(dump, dump.collectionStats(), collections, formatter, Long.MAX_VALUE, sink)));
    }

    @Test
    void stringsThatLookLikeStackTraces() {
        ReportIndex classIndex = new ReportIndex(dump);
        // The index is built with a tenth of the threshold before the String class's result is
        // looked up.
        classIndex.buildIndex(config, threshold / 10, formatter);
        AnalysisResult strings = classIndex.lookup(dump.snapshot.findClass("java.lang.String"));
        String text = render(new SuspiciousStringsCheck(dump, strings, formatter, threshold, sink));
        assertTrue(text.contains("We found a problem with suspicious strings somewhere"), text);
    }

    @Test
    void weakReferences() {
        String text = render(new WeakReferencesCheck(dump, formatter, threshold, sink));
        assertTrue(text.contains("We found a problem that may affect your GC performance."), text);
    }

    @Test
    void optionals() {
        String text = render(new OptionalObjectsCheck(dump, formatter, threshold, sink));
        assertTrue(text.contains("It is caused by the high number of objects of certain types."), text);
    }

    @Test
    void jettyHeaderCacheSavingsAverageTheArraysFound() {
        AnalysisResult arrays = result(ProblemKind.BAD_OBJ_ARRAYS);
        // Picks the secondary entry whose root is the _key field of ArrayTernaryTrie; its weight
        // is the bytes of those arrays.
        long keys = arrays.secondaryEntries.stream().filter(r -> r.root instanceof FieldPath
                && ((FieldPath) r.root).classInfo.name.equals("org.eclipse.jetty.util.ArrayTernaryTrie")
                && ((FieldPath) r.root).getField().name.equals("_key")).findFirst().get().weight;
        // The cast applies before the shift, so the unused share is truncated and then multiplied
        // by 4. For example, keys = 1,000,000 gives 1,000,000 × 32,640 / 32,768 = 996,093.75,
        // truncated to 996,093, then shifted to 3,984,372.
        long savings = (long) (keys * (32768.0 - 128) / 32768) << 2; // 12 arrays of 32768, cache size 128
        String text = render(new JettyHeaderCacheProblem(dump, arrays, formatter, threshold, sink));
        assertTrue(text.contains("We found a problem with the underutilized cache somewhere"), text);
        assertTrue(text.contains("Overhead: <b>" + ObjectStats.formatSize(savings) + ","), text);
    }

    @Test
    void nettyPoolChunkSizedFromItsUsedPart() {
        List<NettyPoolChunkCheck> checks = NettyPoolChunkCheck.findPoolChunks(dump, result(ProblemKind.BAD_PRIMITIVE_ARRAYS), formatter, threshold, sink);
        // The fixture holds exactly one pool chunk that the check flags.
        assertEquals(1, checks.size());
        String text = render(checks.get(0));
        assertTrue(text.contains("We found a problem with the underutilized buffers somewhere"), text);
        // 600K used of a 4M chunk: 1M chunks would do
        assertTrue(text.contains("Overhead: <b>3,072Kb,"), text);
    }

    @Test
    void humongousGarbageIntArrays() {
        String text = render(new HumongousArrayCheck(dump, result(ProblemKind.HUMONGOUS_OBJS), formatter, threshold, sink));
        assertTrue(text.contains("We have reasons to believe that this is a known problem,"), text);
    }

    // cleaners' referents are walked last: only the garbage buffer counts, not the live ones the Cleaner list reaches
    @Test
    void unreachableDirectBuffersAndNioTemporaryBuffers() {
        AnalysisResult buffers = result(ProblemKind.DIRECT_BBS);
        String text = render(new DirectBufferProblem(dump, buffers, formatter, threshold, sink));
        assertTrue(text.contains("We found a problem with buffers using a lot of memory somewhere."), text);
        // 4 << 20 = 4,194,304 bytes, the one garbage buffer.
        assertTrue(text.contains("Total memory used by these buffers is <b>" + ObjectStats.formatSize(4 << 20) + ","), text);
        // The same DIRECT_BBS result also feeds the I/O buffer check.
        text = render(new DirectBufferCheck(dump, buffers, formatter, threshold, sink));
        assertTrue(text.contains("We found a problem with I/O buffers using a lot of memory somewhere."), text);
    }

    @Test
    void directMemoryNearItsLimit() {
        String text = render(new DirectBufferReport(dump, formatter, threshold, sink));
        assertTrue(text.contains("This can potentially lead to an OutOfMemoryError."), text);
    }

    @Test
    void jvmFlagsFromTheFlagsFile() {
        String text = render(new JvmFlagsCheck(dump, formatter, threshold, sink));
        assertTrue(text.contains("is specified, but the"), text); // no -Xms
        assertTrue(text.contains("is likely too big."), text);
    }

    @Test
    void rxJavaThreads() {
        String text = render(new RxJavaThreadLeakProblem(dump, formatter, threshold, sink));
        assertTrue(text.contains("a high number of threads created by some framework."), text);
    }
}
