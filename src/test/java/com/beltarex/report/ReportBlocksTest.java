/*
 * Tests two report blocks: the sortable table header that HtmlReport writes, and ThreadReport's
 * grouping of the fixture dump's threads by stack trace, along with its per-state counts.
 */
package com.beltarex.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltarex.HeapFixture;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.hprof.cache.HeapDumpReader;
import com.beltarex.license.AnalysisConfig;
import com.beltarex.license.ObjectStats;
import com.beltarex.license.ProblemSink;
import java.io.IOException;
import org.junit.jupiter.api.Test;

class ReportBlocksTest {
    /**
     * A formatter shared by the tests, set up for a 1000-byte heap; the second ObjectStats
     * argument is the HTML entity for '<'.
     */
    private final ReportHtmlFormatter formatter = new ReportHtmlFormatter(new AnalysisConfig(1000, 10), new ObjectStats(1000, "&#60;"));

    @Test
    void sortableHeaderCellKeepsItsMarkup() {
        HtmlReport table = new HtmlReport();
        // The header text holds a '|' and a tooltip span, and both must come through as markup.
        table.beginTable(true, 1, ReportHtmlFormatter.tooltipSpan("Size |", "How big"), "Class");
        String html = table.getContent();
        assertTrue(html.contains("<th onclick=\"sortTable("), html);
        // The arrows, the info glyph inside its i-s element and the closing tags must all appear
        // unescaped.
        assertTrue(html.contains("&#8593;&#8595; &nbsp;<i-s>&#x24d8;</i-s></span>&nbsp</b></th>"), html);
    }

    @Test
    void threadsWithOneStackAreOneParkedGroup() throws IOException {
        HeapAnalysis dump = new HeapAnalysis(new HeapDumpReader(HeapFixture.dump(), new ProblemSink("2.10", true)).read(), null);
        ThreadReport threads = new ThreadReport(dump, formatter);
        StackGroup rx = threads.getGroups().stream()
                .filter(g -> g.threads.get(0).name.startsWith("\"RxCachedThreadScheduler-")).findFirst().get();
        assertEquals(HeapFixture.RX_THREADS.length, rx.threads.size());
        assertTrue(rx.stackTrace.contains("park"), rx.stackTrace);
        // The count is checked as at least this many, because other fixture threads may be parked
        // too.
        assertTrue(threads.getStateCounts()[ThreadState.PARKED.ordinal()] >= HeapFixture.RX_THREADS.length);
        assertNull(threads.describeOomThread(formatter)); // no thread threw OutOfMemoryError
    }
}
