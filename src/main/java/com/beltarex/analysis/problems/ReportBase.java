/*
 * Provides the shared machinery for every problem report. A subclass implements analyze, which
 * writes HTML into output either directly or by collecting ReportNode entries through addProblem.
 * It then writes those entries sorted with flushEntries. renderReport runs analyze once and wraps
 * the result in a collapsible section headed by the title. renderWithNote later reuses a copy
 * saved by renderReport to add a note in paid mode. paidMode is fixed at construction; it picks
 * the title and lets subclasses choose between short and detailed text. Thresholds come from
 * minSize and from minOverhead, which is derived from total heap size.
 */
package com.beltarex.analysis.problems;

import com.beltarex.analysis.AnalysisResult;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.Report;
import com.beltarex.collect.ArrayElementsPath;
import com.beltarex.collect.FieldPath;
import com.beltarex.collect.ListElementsPath;
import com.beltarex.collect.MapEntriesPath;
import com.beltarex.collect.PathNode;
import com.beltarex.license.ClientIdentity;
import com.beltarex.license.LicenseManager;
import com.beltarex.license.ProblemSink;
import com.beltarex.license.ReportNode;
import com.beltarex.report.HtmlReport;
import com.beltarex.report.ReportHtmlFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Abstract base class for all report types. Generates HTML reports describing memory problems found
 * in the heap dump.
 */
public abstract class ReportBase {
    /**
     * Supplies totalBytes for every size threshold here, plus the snapshot that path nodes
     * describe themselves against.
     */
    protected HeapAnalysis heap;

    /** Whether this is a paid (full) report or free (demo) report. */
    public final boolean paidMode;

    /**
     * May be null; DirectBufferReport and JdkStringsReport pass null. Such subclasses must not
     * call reportGarbage, listFieldRefs, listCollectionRefs or reportUnaccounted, because these
     * read this field's entry lists.
     */
    protected final AnalysisResult analysis;
    /** The accumulated HTML report output. */
    protected final HtmlReport output;
    /** Formatter used for HTML output. */
    protected final ReportHtmlFormatter formatter;
    /** Minimum waste size to report. */
    protected final long minSize;

    /**
     * Unit word printed after each entry's count in writeSources, such as "arrays" or "strings".
     */
    private String typeName;
    private ProblemSink settings;
    /**
     * Starts as the paid or free title and can be extended by addOverheadLine before rendering.
     */
    private String title;
    /**
     * -1 marks no overhead recorded. Any total heap size gives a threshold of zero or more, so an
     * unset value always yields severity 1 in buildSection.
     */
    protected long overhead = -1L;
    /**
     * Filled by addProblem and written by flushEntries. reportUnaccounted also sums these entries'
     * weights to see how much overhead was explained.
     */
    protected final List<ReportNode> entries = new ArrayList<>();

    protected static final String LINE_BREAK = "<br>\n";

    private static String fixHeading = ReportHtmlFormatter.bold("How to fix?");

    protected static final String paidModeAdvice =
            "<br>\n"
                    + "To get actionable, detailed advice on how to address this problem,<br>\n"
                    + "please rerun HeapLens in paid mode. To learn about our payment options,<br>\n"
                    + "visit "
                    + ReportHtmlFormatter.buyLink;

    /**
     * Set only by renderReport, and only when analyze produced output; renderWithNote depends on
     * it.
     */
    private HtmlReport outputCopy;

    protected final long minOverhead; // Minimum overhead to report (adaptive based on heap size)

    protected ReportBase(
            HeapAnalysis heap,
            AnalysisResult analysis,
            ReportHtmlFormatter formatter,
            long minSize,
            String typeName,
            ProblemSink settings,
            String title,
            String freeTitle) {
        this.heap = heap;
        this.analysis = analysis;
        this.output = new HtmlReport(10000);
        this.minSize = minSize;
        // 2% of the heap: a 1,000,000,000-byte heap gives 10,000,000 shifted left once, so
        // 20,000,000.
        this.minOverhead = (heap.totalBytes() / 100L) << 1;
        this.formatter = formatter;
        this.typeName = typeName;
        this.settings = settings;
        this.paidMode = LicenseManager.isServerConfirmed();
        // paidMode is evaluated once above, so the chosen title and all later branching stay fixed
        // for this instance.
        this.title = paidMode ? title : freeTitle;
    }

    protected abstract void analyze();

    /**
     * analyze runs on every call and appends to the same output, so repeated calls would duplicate
     * content. An empty output is returned as-is, with no section or title.
     */
    public final HtmlReport renderReport() {
        analyze();

        if (output.isEmpty()) return output;

        output.prependBigFont();
        // The copy is taken before buildSection closes the font tag and appends a break to output.
        // This lets renderWithNote add its note inside the same formatting before its own
        // buildSection closes it.
        outputCopy = new HtmlReport(output);

        return buildSection(output, title);
    }

    /**
     * Must follow renderReport, which fills output and sets outputCopy. In free mode the note is
     * dropped, but the section is still rebuilt from the copy.
     */
    public final HtmlReport renderWithNote(String note) {
        if (output.isEmpty()) return output;

        if (paidMode) {
            outputCopy.addBreak();
            outputCopy.appendLine(note);
        }

        return buildSection(outputCopy, title);
    }

    /**
     * A non-positive value is stored but leaves the title unchanged. A positive value appends ".
     * Overhead: " and the bold formatted size to the title.
     */
    protected final void addOverheadLine(long newOverhead) {
        overhead = newOverhead;
        title += newOverhead > 0 ? ".  Overhead: " + formatBytes(newOverhead) + '.' : "";
    }

    /**
     * @return whether there is significant amount of unreachable objects in the payload
     */
    protected final boolean reportGarbage(long totalSize, String reportedEntity, String detail) {
        // Garbage is the total weight of primary entries whose path root is not a real GC root.
        long garbage =
                analysis.primaryEntries.stream()
                        .filter(r -> !r.root.getRoot().isRealRoot())
                        .mapToLong(r -> r.weight)
                        .sum();

        boolean significant = false;
        // Nothing is written below 5% of totalSize. For example, with totalSize 100 MB, a 1000 MB
        // heap and 60 MB garbage, the text is written; 60 MB is under the heap tenth of 100 MB but
        // at least half of totalSize, so the second branch marks it significant.
        if (garbage >= totalSize / 20L) {
            output.appendLine(
                    "Of these "
                            + reportedEntity
                            + ", "
                            + formatBytes(garbage)
                            + ", are garbage.");

            if (garbage >= heap.totalBytes() / 10L) {
                significant = true;
                output.appendLine(
                        "This is a considerable part of your total used heap size.");
                output.appendLine(
                        "If your app experiences long GC pauses, these "
                                + detail
                                + " may be");
                output.appendLine("at least partially responsible for that.");
            } else if (garbage >= totalSize * 5L / 10L) {
                significant = true;
                output.appendLine(
                        "This is a considerable part of all the " + reportedEntity + ".");
                output.appendLine(
                        "However, since this is not very much in absolute terms,");
                output.appendLine(
                        "you probably need not worry about these " + detail + ".");
            } else {
                output.appendLine(
                        "This is a small amount, so you most likely don't need to worry"
                                + " about these "
                                + detail
                                + ".");
            }
            output.addBreak();
        }

        return significant;
    }

    /**
     * Mutates content by closing its font tag and adding a break, then nests it in a table cell
     * inside a collapsible block headed by the bold, big-font title.
     */
    private HtmlReport buildSection(HtmlReport content, String title) {
        content.endFontTag();
        content.addBreak();
        HtmlReport section = new HtmlReport();

        long threshold = (long) (heap.totalBytes() * 0.05);
        // Overhead of at least 5% of the heap gets severity 0, and anything less gets 1. For
        // example, with a 1,000,000,000-byte heap, 50,000,000 bytes of overhead is severity 0.
        int severity = overhead >= threshold ? 0 : 1;

        section.appendLine(
                ReportHtmlFormatter.collapsible(
                        ReportHtmlFormatter.overheadSpan(
                                ReportHtmlFormatter.bigFont(ReportHtmlFormatter.bold(title)), severity, false),
                        wrapSection(content, false).getContent()));

        return section;
    }

    /** Formats a byte count in bold. */
    protected final String formatBytes(long bytes) {
        return ReportHtmlFormatter.bold(formatter.sizeAndShare(bytes));
    }

    /**
     * Filters analysis entries that are field-reference paths.
     *
     * @return list of analysis entries that are field references
     */
    protected final List<Report> listFieldRefs() {
        return analysis.secondaryEntries.stream()
                .filter(r -> r.root instanceof FieldPath)
                .collect(Collectors.toList());
    }

    /**
     * Filters analysis entries that point to collection elements (array, list, or map entries).
     *
     * @return list of analysis entries inside collections
     */
    protected final List<Report> listCollectionRefs() {
        return analysis.secondaryEntries.stream()
                .filter(
                        r ->
                                (r.root instanceof ArrayElementsPath)
                                        || (r.root instanceof ListElementsPath)
                                        || (r.root instanceof MapEntriesPath))
                .collect(Collectors.toList());
    }

    /**
     * Filters entries by whether the class at the top of their path is a user class.
     *
     * @param entries list of analysis entries
     * @param isUserClass the classification that entries must match
     * @return matching source group with entries and total bytes
     */
    protected static SourceGroup groupBySource(List<Report> entries, boolean isUserClass) {
        List<Report> filtered = new ArrayList<>(5);
        long totalWeight = 0;

        for (Report e : entries) {
            // Walk to root of path
            PathNode p = e.root;

            while (p.getParent() != null) p = p.getParent();

            // Only the outermost node's class decides the group. Entries whose top class is a user
            // class are skipped when that top node is a list or map elements path.
            if (ClientIdentity.isUserClass(p.classInfo.name) == isUserClass) {
                if (isUserClass) { // skip list and map roots for user classes
                    if ((p instanceof ListElementsPath) || (p instanceof MapEntriesPath)) continue;
                }
                filtered.add(e);
                totalWeight += e.weight;
            }
        }

        return new SourceGroup(filtered, totalWeight);
    }

    /** @return whether the list is non-empty and its first entry meets the minimum size */
    protected final boolean hasEntries(List<Report> entries) {
        // Only the first entry's weight is checked, so the result depends on the list's order.
        return !entries.isEmpty() && entries.get(0).weight >= minSize;
    }

    /** @return whether the source group has entries and meets minimum threshold */
    protected final boolean isSignificant(SourceGroup group) {
        return !group.entries.isEmpty() && group.totalBytes >= minSize;
    }

    /**
     * Reports a problem for a group of entries: adds header, lists sources, and attaches how-to-fix
     * advice.
     */
    protected final void addProblem(
            SourceGroup group, String header, Supplier<String> descriptionFn) {
        // Groups that are empty or lighter than minSize add nothing, and their description
        // supplier is never called.
        if (isSignificant(group)) {
            HtmlReport paragraph = new HtmlReport(3000);
            // header is a format string whose single %s receives the bold total size of the group.
            paragraph.appendLine(String.format(header, formatBytes(group.totalBytes)));
            writeSources(paragraph, group);
            paragraph.addBreak();

            String text = descriptionFn.get();

            // An empty description produces no "How to fix?" block.
            if (!text.isEmpty()) {
                HtmlReport advice = new HtmlReport(1000);
                advice.appendLine(text);
                String collapsible =
                        ReportHtmlFormatter.collapsible(fixHeading, wrapSection(advice, true).getContent());
                paragraph.appendLine(collapsible);
            }

            // The paragraph goes into entries, not output, so nothing appears until flushEntries
            // runs.
            entries.add(new ReportNode(group.totalBytes, paragraph.getContent()));
        }
    }

    /** Writes source entries and the paths leading to them to the report. */
    protected void writeSources(HtmlReport report, SourceGroup group) {
        for (Report e : group.entries) {
            report.addSpaces(2);
            // Each entry's own root is printed first, followed by its element count, typeName and
            // bold waste.
            report.append(
                    e.root.describe(
                            heap.snapshot, formatter));
            report.appendLine(" (" + formatter.formatCount(e.size) + " " + typeName + ", waste "
                    + formatBytes(e.weight) + ")");

            PathNode p = e.root.getParent();

            int indent = 1;
            // Each ancestor is indented four more spaces than the last: the parent at 4, the
            // grandparent at 8, and so on up to the top of the path.
            while (p != null) {
                report.addSpaces(4 * indent);
                report.appendLine(
                        ReportHtmlFormatter.upLeftArrow()
                                + p.describe(
                                        heap.snapshot, formatter));
                p = p.getParent();
                indent++;
            }
        }
    }

    /** Flushes accumulated dynamic entries to the report output, sorted by weight. */
    protected final void flushEntries() {
        // Sorts heaviest first by taking the sign of the difference of the boxed weights.
        entries.sort((e1, e2) -> Long.signum((Long) e2.first - (Long) e1.first));
        for (ReportNode entry : entries) {
            output.appendLine((String) entry.second);
        }
    }

    private static HtmlReport wrapSection(HtmlReport section, boolean highlight) {
        HtmlReport report = new HtmlReport(2000);
        report.addTableWithCell(section.getContent(), highlight);
        return report;
    }

    /**
     * Reports any remaining unaccounted overhead and optionally shows a sample of tertiary entries.
     */
    protected final void reportUnaccounted(long totalOverhead, String unit) {
        HtmlReport content;
        long waste = entries.stream().mapToLong(r -> (Long) r.first).sum();
        // Overhead left over after the weights of the collected entries are subtracted.
        long remaining = totalOverhead - waste;

        // Both conditions must hold. For example, with 50 MB total, 40 MB explained and minSize 1
        // MB, the 10 MB remainder exceeds 2 MB and 5 MB, so the note is written.
        if ((remaining > (minSize << 1)) && (remaining > totalOverhead / 10L)) {
            int totalCount = analysis.totalCount;
            // Counts the entries outside the secondary list, based on the analysis totalCount.
            int remainingCount = totalCount - analysis.secondaryEntries.size();

            output.appendLine(
                    "Note: the overhead from the sources reported above ("
                            + formatBytes(waste)
                            + ")<br>\n"
                            + "and the total overhead of all "
                            + unit
                            + " ("
                            + formatBytes(totalOverhead)
                            + ") don't match,<br>\n"
                            + "because there are "
                            + remainingCount
                            + " more of other data structures (not shown above),<br>\n"
                            + "each of which points to a small number of "
                            + unit
                            + ", and wastes less than "
                            + settings.thresholdPercent
                            + "% of used heap.");

            output.addBreak();
            List<Report> list = analysis.tertiaryEntries;
            if (!list.isEmpty()) {
                content = new HtmlReport(2000);
                content.addBreak();
                // The zero total is harmless here because writeSources reads only the group's
                // entries.
                writeSources(content, new SourceGroup(list, 0L));
                output.appendLine(
                        ReportHtmlFormatter.collapsible(
                                ReportHtmlFormatter.bold("Sample of remaining sources"), content.getContent()));
                output.addBreak();
            }
        }
    }
}
