/*
 * Builds the "Bad Collections" section of a heap report, from per-kind overhead statistics and
 * from report entries whose payload is a list of HeapTrace records. The work is all in analyze(),
 * which runs in a fixed order. It first reports one group of entries as collections managed by JDK
 * classes. It then splits a second group into "All" and "Some" subgroups by which shape kinds each
 * entry's traces show. Last it writes a summary and, in paid mode, flushes the detail tables.
 * filterByKinds and filterByKind pick out the subgroups, and writeSources prints each entry's
 * trace counts and its reference path.
 */
package com.beltarex.analysis.problems;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import com.beltarex.analysis.ShapeKind;
import com.beltarex.analysis.ClusterStats;
import com.beltarex.analysis.AnalysisResult;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.Report;
import com.beltarex.analysis.HeapTrace;
import com.beltarex.collect.PathNode;
import com.beltarex.license.ProblemSink;
import com.beltarex.report.ReportHtmlFormatter;
import com.beltarex.report.HtmlReport;
import com.beltarex.license.ValueFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

// Section "Bad Collections", showing cluster of small or mostly empty collections.
public final class BadCollectionsReport extends ReportBase {

    /**
     * Aggregate statistics for every bad collection. analyze() reads totalOverhead, elementCount
     * and the per-kind kindStats from it for the summary lines.
     */
    private final ClusterStats collectionStats;

    /**
     * Passes "collections" as the section key and the same help question twice to ReportBase, and
     * keeps the stats for analyze().
     */
    public BadCollectionsReport(HeapAnalysis heap, ClusterStats collectionStats, AnalysisResult analysis, ReportHtmlFormatter formatter,
                                long minSize, ProblemSink sink) {
        super(heap, analysis, formatter, minSize,
                "collections", sink, "What can I do to fix Bad Collections?", "What can I do to fix Bad Collections?");
        this.collectionStats = collectionStats;
    }

    /**
     * Runs in three stages: the JDK-managed group, the detailed kind subgroups, then the summary.
     * didReport records whether any stage added something, so the summary can be skipped when
     * nothing was reported and the inherited entries list is empty.
     */
    @Override
    protected final void analyze() {
        // Seeds didReport with what reportGarbage returns for the total overhead, so a section
        // with only that garbage line still gets its summary.
        boolean didReport = reportGarbage(collectionStats.totalOverhead, "bad collections", "collections");

        {
            // The group built with false is the one described as managed by JDK classes. The group
            // built with true on the same secondary entries drives the per-kind subgroups below.
            SourceGroup summary = groupBySource(analysis.secondaryEntries, false);
            if (isSignificant(summary)) {
                didReport = true;
                // Wrapping the summary as a SourceGroupWithLists makes writeSources take its
                // per-trace path for this group instead of the base rendering.
                SourceGroupWithLists jdkSummary = new SourceGroupWithLists(summary);

                // Collects only the shape kinds of entries whose weight reaches minSize. The
                // headline then names just the kinds present in entries large enough to matter.
                EnumSet<ShapeKind> jdkModes = EnumSet.noneOf(ShapeKind.class);
                jdkSummary.entries.stream().filter(it -> it.weight >= minSize).forEach(it -> {
                    // Unchecked cast: every entry payload in these groups is expected to be a List
                    // of HeapTrace.
                    for (HeapTrace trace : (List<HeapTrace>) it.payload) {
                        jdkModes.add(trace.mode);
                    }
                });

                List<String> modeDescriptions = new ArrayList<>();
                // SINGLE_ELEM and SMALL share one phrase, so this flag keeps "contain 1..4
                // elements" from being added twice when both kinds are present.
                boolean smallShown = false;

                // EnumSet iterates in enum declaration order, so the phrases follow that order no
                // matter which entries contributed them. For example, modes {SMALL, EMPTY,
                // SINGLE_ELEM} give "empty" and "contain 1..4 elements".
                for (ShapeKind mode : jdkModes) {
                    switch (mode) {
                        case EMPTY:
                            modeDescriptions.add("empty");
                            break;
                        case SINGLE_ELEM:
                        case SMALL:
                            if (!smallShown) {
                                smallShown = true;
                                modeDescriptions.add("contain 1..4 elements");
                            }
                            break;
                        case SPARSE:
                            modeDescriptions.add("sparse");
                            break;
                        case MANY_NULLS:
                            modeDescriptions.add("many null elements");
                            break;
                    }
                }

                // The phrases are joined with " or " passed as the separator and empty prefix and
                // suffix, e.g. "empty or sparse".
                String description = ValueFormatter.joinWithSeparator(modeDescriptions, "", " or ", "");

                // The %s in each problem message is not filled here. The text goes to addProblem
                // as is, together with a supplier that builds the longer explanation.
                addProblem(jdkSummary,
                        "Some or all of the collections referenced by the data structures below are " + ReportHtmlFormatter.highlight(description) + "." +
                                "<br>\nThese collections waste %s. However, they are managed by " +
                                ReportHtmlFormatter.highlight("JDK classes") + ".",
                        this::describeJdkClasses);
            }
        }

        {
            // From here on, the local entries list shadows the inherited entries field that is
            // checked near the end of analyze().
            SourceGroup summary = groupBySource(analysis.secondaryEntries, true);
            if (isSignificant(summary)) {
                didReport = true;
                List<Report> entries = summary.entries;

                // The false pass runs first, so every "All" subgroup is added before any "Some"
                // subgroup. Each pass tries the same seven kind combinations: EMPTY, SINGLE_ELEM,
                // SMALL, their three pairs and all three.
                for (boolean some : new boolean[]{false, true}) {
                    String quantifier = some ? "Some" : ReportHtmlFormatter.highlight("All");

                    {
                        // Because filterByKinds skips entries that carry any other small-size
                        // kind, an entry ends up only in the combination that matches its full set
                        // of small-size kinds. For example, an entry with EMPTY and SMALL traces
                        // lands in the EMPTY+SMALL group, not in the EMPTY group.
                        SourceGroupWithLists group = filterByKinds(entries, EnumSet.of(ShapeKind.EMPTY), some);
                        addProblem(group,
                                quantifier + " of the collections referenced by the data structures below are " +
                                        ReportHtmlFormatter.highlight("empty") + "." +
                                        "<br>\nThey waste %s. Does your app really use/need them?",
                                () -> {
                                    // The explanation is built only when the supplier is called.
                                    // It captures the loop's some flag to choose between the
                                    // lazy-init advice and the dead-code advice.
                                    StringBuilder res = new StringBuilder();
                                    res.append(quantifier(some) + " of the collections above are empty.");
                                    res.append("<br>\nIt means that these collections are initialized, but likely never used.");
                                    res.append("<br>\nEvery initialized collection uses some memory even when it's empty.");
                                    res.append("<br>\nFor example, you may have a class such as:");
                                    // exampleDefaultCapacity() ends with a line break, so the "but
                                    // ..." remark starts on its own line under the code sample.
                                    res.append("<br>\n" + exampleDefaultCapacity() + "but " + formatter.bigCode("addToMap()") + " is never called.");
                                    res.append("<br>\n");
                                    res.append("<br>\n");
                                    // For "Some", lazy initialization is the only advice. For
                                    // "All", the collections may be unused, so removing the code
                                    // is suggested first.
                                    if (some) {
                                        res.append("Such collections should be initialized lazily in method(s) that access them, e.g.");
                                        res.append("<br>\n");
                                    } else {
                                        res.append("So, if the collections above are not used at all, the respective code is dead and should be removed.");
                                        res.append("<br>\nOtherwise, such collections should be initialized lazily in method(s) that access them, e.g.");
                                        res.append("<br>\n");
                                    }
                                    // Inline lazy-initialization sample, indented with
                                    // non-breaking spaces and kept on separate lines with br tags
                                    // inside bigCode.
                                    res.append(formatter.bigCode("&nbsp&nbspvoid addToMap(K key, V val) {"
                                            + "<br>\n"
                                            + "&nbsp&nbsp"
                                            + "&nbsp&nbspif (map == null) map = new HashMap<>();"
                                            + "<br>\n"
                                            + "&nbsp&nbsp"
                                            + "&nbsp&nbspmap.put(key, val);"
                                            + "<br>\n"
                                            + "&nbsp&nbsp}"));
                                    return res.toString();
                                });
                    }
                    {
                        SourceGroupWithLists group = filterByKinds(entries, EnumSet.of(ShapeKind.SINGLE_ELEM), some);
                        addProblem(group,
                                quantifier + " of the collections referenced by the data structures below contain " +
                                        ReportHtmlFormatter.highlight("only one element") + " each." +
                                        "<br>\nThey waste %s. Does your app really need to use collections for this data?",
                                () -> {
                                    StringBuilder res = new StringBuilder();
                                    // The wording follows some: "Some ... each" for partial
                                    // groups, "Each collection above" when the whole group is
                                    // single-element.
                                    res.append(some
                                            ? "Some of the collections above contain only one element (or one key-value pair) each."
                                            : "Each collection above contains only one element (or one key-value pair).");
                                    res.append("<br>\nSuch collections are wasteful, because their internal implementation consumes memory");
                                    res.append("<br>\n(sometimes hundreds of bytes per collection), but it's not needed when there is only one element inside.");
                                    res.append("<br>\nFor example, you may have a class such as:");
                                    res.append("<br>\n" + exampleDefaultCapacity() + "but " + formatter.bigCode("addToMap()") + " is called only once for each " + formatter.bold("Foo") + " instance, possibly in the constructor.");
                                    res.append("<br>\n");
                                    res.append("<br>\n");
                                    if (some) {
                                        res.append("Such collections should be initialized with small capacity to reduce waste, e.g.");
                                        res.append("<br>\n");
                                    } else {
                                        res.append("If the collections above always (maybe by design) contain only one element each,");
                                        res.append("<br>\nthey should be removed and replaced with direct references to the contained objects.");
                                        // For the "All" case, the single-field class sample comes
                                        // before the fallback small-capacity advice, because every
                                        // collection in the group holds one element.
                                        res.append("<br>\n" + exampleSingleField() + "Otherwise, such collections should be initialized with small capacity to reduce waste, e.g.");
                                        res.append("<br>\n");
                                    }
                                    res.append(exampleTwoCapacity());
                                    return res.toString();
                                });
                    }
                    {
                        SourceGroupWithLists group = filterByKinds(entries, EnumSet.of(ShapeKind.SMALL), some);
                        addProblem(group,
                                quantifier + " of the collections referenced by the data structures below contain " +
                                        ReportHtmlFormatter.highlight("between 2 and 4 elements") + " each." +
                                        "<br>\nThey waste %s. Can they be initialized with appropriate capacity?",
                                () -> describeFewElements(false, some));
                    }
                    {
                        SourceGroupWithLists group = filterByKinds(entries, EnumSet.of(ShapeKind.EMPTY, ShapeKind.SINGLE_ELEM), some);
                        addProblem(group,
                                quantifier + " of the collections referenced by the data structures below are either " +
                                        ReportHtmlFormatter.highlight("empty") + " or contain " +
                                        ReportHtmlFormatter.highlight("only one element") + " each." +
                                        "<br>\nThey waste %s. Does your app really need to use collections for this data?",
                                () -> {
                                    StringBuilder res = new StringBuilder();
                                    res.append((some ? "Some of the collections above are either empty or contain"
                                            : "Each of the collections above is either empty or contains")
                                            + " only one element (or one key-value pair).");
                                    res.append("<br>\nSuch collections are wasteful, because their internal implementation consumes memory");
                                    res.append("<br>\n(sometimes hundreds of bytes per collection), but it's not needed when there are no elements,");
                                    res.append("<br>\nor only one element inside. For example, you may have a class such as:");
                                    res.append("<br>\n" + exampleDefaultCapacity() + "but " + formatter.bigCode("addToMap()") + " is either never called or called only once for each " + formatter.bold("Foo") + " instance.");
                                    res.append("<br>\n");
                                    res.append("<br>\n");
                                    if (some) {
                                        res.append("Such collections should be initialized with small capacity to reduce waste, e.g.");
                                        res.append("<br>\n");
                                    } else {
                                        res.append("If the collections above always (maybe by design) contain between zero and one element each,");
                                        res.append("<br>\nthey should be removed and replaced with direct references to the contained objects.");
                                        res.append("<br>\n" + exampleSingleField() + "Otherwise, they should be initialized with small capacity to reduce waste, e.g.");
                                        res.append("<br>\n");
                                    }
                                    // Empty-or-single collections get both remedies: a capacity-2
                                    // field initializer and, on the next line, lazy creation with
                                    // capacity 2.
                                    res.append(exampleTwoCapacity() + "and/or initialized lazily, e.g.");
                                    res.append("<br>\n" + exampleSmallCapacity());
                                    return res.toString();
                                });
                    }
                    {
                        SourceGroupWithLists group = filterByKinds(entries, EnumSet.of(ShapeKind.SINGLE_ELEM, ShapeKind.SMALL), some);
                        addProblem(group,
                                quantifier + " of the collections referenced by the data structures below contain " +
                                        ReportHtmlFormatter.highlight("between 1 and 4 elements") + " each." +
                                        "<br>\nThey waste %s. Can they be initialized with appropriate capacity?",
                                () -> describeFewElements(true, some));
                    }
                    {
                        SourceGroupWithLists group = filterByKinds(entries, EnumSet.of(ShapeKind.EMPTY, ShapeKind.SMALL), some);
                        addProblem(group,
                                quantifier + " of the collections referenced by the data structures below are either " +
                                        ReportHtmlFormatter.highlight("empty") + " or contain " +
                                        ReportHtmlFormatter.highlight("just 2..4 elements") + " each." +
                                        "<br>\nThey waste %s. Can they be initialized lazily and with appropriate capacity?",
                                () -> describeEmptyOrFew(false, some));
                    }
                    {
                        SourceGroupWithLists group = filterByKinds(entries, EnumSet.of(ShapeKind.EMPTY, ShapeKind.SINGLE_ELEM, ShapeKind.SMALL), some);
                        addProblem(group,
                                quantifier + " of the collections referenced by the data structures below are either " +
                                        ReportHtmlFormatter.highlight("empty") + " or contain " +
                                        ReportHtmlFormatter.highlight("just 1..4 elements") + " each." +
                                        "<br>\nThey waste %s. Can they be initialized lazily and with appropriate capacity?",
                                () -> describeEmptyOrFew(true, some));
                    }
                }

                // MANY_NULLS and SPARSE are outside smallSizeKinds, so they are filtered one kind
                // at a time. An entry can therefore show here and in a small-size "Some" group as
                // well.
                for (boolean some : new boolean[]{false, true}) {
                    String quantifier = some ? "Some" : ReportHtmlFormatter.highlight("All");

                    {
                        // Lists with many nulls get a headline only. The supplier returns an empty
                        // explanation.
                        SourceGroupWithLists group = filterByKind(entries, ShapeKind.MANY_NULLS, some);
                        addProblem(group,
                                quantifier + " of the lists referenced by the data structures below contain too many (more than 25 percent) null elements." +
                                        "<br>\nThey waste %s. You may need to check whether the code that populates these lists is correct," +
                                        "<br>\nand/or whether the data is stored optimally there.",
                                () -> "");
                    }
                    {
                        // The sparse rule (one third or fewer of the backing slots used) comes
                        // from how the traces were classified. This text only describes it.
                        SourceGroupWithLists group = filterByKind(entries, ShapeKind.SPARSE, some);
                        addProblem(group,
                                quantifier + " of the collections referenced by the data structures below are " +
                                        ReportHtmlFormatter.highlight("sparse") + "." +
                                        "<br>\nIn a sparse collection, just 1/3 or less of the backing array slots contain elements, and the rest are " +
                                        formatter.bigCode("null") + "s." +
                                        "<br>\nThese collections waste %s. Maybe too many elements are deleted from these collections," +
                                        "<br>\nor they are initialized with wrong (too big) capacity?",
                                () -> {
                                    StringBuilder res = new StringBuilder();
                                    res.append(quantifier(some) + " of the collections above are sparse.");
                                    res.append("<br>\nThis problem can only occur with collections that are backed by arrays, such as " + formatter.bold("ArrayList") + " or " + formatter.bold("HashMap") + ".");
                                    res.append("<br>\nIt means that the collection has capacity N, but contains just N/3 or fewer elements");
                                    res.append("<br>\n(in other words, its backing array has size N, but less than N/3 entries are non-null).");
                                    res.append("<br>\nThis usually happens when either:");
                                    res.append("<br>\n(a) Many elements are removed from the collection (backing arrays don't \"shrink\" automatically);");
                                    res.append("<br>\n(b) A collection is allocated with high capacity, but then only a few elements are added to it.");
                                    res.append("<br>\n");
                                    res.append("<br>\nProblem (b) is easy to address by checking the code and decreasing initial capacity.");
                                    res.append("<br>\nProblem (a) doesn't have a simple general solution. Class " + formatter.bold("ArrayList") + " provides");
                                    res.append("<br>\nthe " + formatter.bigCode("trimToSize()") + " method, that trims the capacity of the given " + formatter.bold("ArrayList"));
                                    res.append("<br>\nto be the list's current size. However, most other container classes don't provide a similar method.");
                                    res.append("<br>\nIf sparse collections waste a lot of memory, you may consider changing the code so that,");
                                    res.append("<br>\nfor example, instead of deleting data from existing collections, the (small amount of) \"live\" data");
                                    res.append("<br>\nis copied to the new, small collections, and then the old collections are deleted completely.");
                                    return res.toString();
                                });
                    }
                }
            }
        }

        // Nothing reported and no inherited entries left means the section stays empty: no summary
        // line, no tables.
        if (!didReport && entries.isEmpty()) {
            return;
        }

        // The summary counts all bad collections and their total overhead, whatever subgroups were
        // reported above.
        this.output.appendLine("The overhead (waste) of all " + formatter.formatCount(collectionStats.elementCount) + " bad collections is " + formatBytes(collectionStats.totalOverhead) + ".");

        // Without paid mode, only a generic description and the paidModeAdvice text follow. The
        // per-kind savings list and the detail tables are left out.
        if (!paidMode) {
            this.output.appendLine("These are collections that are empty, underutilized etc.");
            this.output.appendLine("Such objects waste memory, and may also make GC performance worse.");
            this.output.appendLine("In many cases, it is not difficult to fix such collections.");
            this.output.appendLine(paidModeAdvice);
        } else {
            this.output.appendLine("That's how much memory you could save if:");

            EnumSet<ShapeKind> existingModes = EnumSet.noneOf(ShapeKind.class);
            // Only kinds whose overhead reaches minSize are listed, the same threshold used for
            // the JDK headline.
            Arrays.stream(collectionStats.kindStats).filter(s -> s.overhead >= minSize).forEach(s -> existingModes.add(s.kind));

            boolean smallShown = false;

            // Same deduplication as the JDK headline: SINGLE_ELEM and SMALL produce one combined
            // "1..4 elements" line, in enum order.
            for (ShapeKind mode : existingModes) {
                switch (mode) {
                    case EMPTY:
                        this.output.appendLine(" - There were no empty collections");
                        break;
                    case SINGLE_ELEM:
                    case SMALL:
                        if (!smallShown) {
                            smallShown = true;
                            this.output.appendLine(" - There were no collections with just 1..4 elements");
                        }
                        break;
                    case SPARSE:
                        this.output.appendLine(" - There were no collections with big capacity and small size (sparse)");
                        break;
                    case MANY_NULLS:
                        this.output.appendLine(" - There were no lists with many null elements");
                        break;
                }
            }

            this.output.addBreak();
        }

        // Returning here in unpaid mode keeps the collected entries from being flushed into the
        // output.
        if (!paidMode) {
            return;
        }

        // Flushing first writes the problem groups added above. reportUnaccounted then gets the
        // same total overhead the summary used, and the pointer to the tables comes last.
        flushEntries();
        super.reportUnaccounted(collectionStats.totalOverhead, "bad collections");
        this.output.appendLine("For detailed information about bad collections in this dump, check the tables below."
                + "<br>\nTo learn more about fixing bad collections, check "
                + ReportHtmlFormatter.externalLink(
                "https://dzone.com/articles/preventing-your-java-collections-from-wasting-memo",
                "this article", true));
    }

    /**
     * Builds one subgroup for a set of kinds. Each chosen entry keeps only its traces whose mode
     * is in kinds, and their totalSize is summed into the group's byte count. Example: kinds
     * {EMPTY}, an entry with EMPTY and SPARSE traces. For "All" it fails because {EMPTY,SPARSE} is
     * not equal to {EMPTY}. For "Some" it passes, since SPARSE is not a small-size kind and the
     * leftover set is not empty, and it is added with just its EMPTY traces.
     */
    private static SourceGroupWithLists filterByKinds(List<Report> entries, EnumSet<ShapeKind> kinds, boolean some) {
        // Capacities 5 and 2 are only starting sizes; the lists grow as needed.
        List<Report> subgroupEntries = new ArrayList<>(5);
        List<List<HeapTrace>> subgroupTraces = new ArrayList<>(5);
        long totalBytes = 0;

        // One set is reused for all entries and cleared per entry, so it must not be kept past
        // each iteration.
        EnumSet<ShapeKind> entryKinds = EnumSet.noneOf(ShapeKind.class);

        entryLoop:
        for (Report entry : entries) {
            List<HeapTrace> traces = (List<HeapTrace>) entry.payload;
            entryKinds.clear();
            List<HeapTrace> filteredTraces = new ArrayList<>(2);
            long traceSize = 0;
            // Records every mode the entry has, but adds only the matching traces and their sizes
            // to the subgroup.
            for (HeapTrace trace : traces) {
                entryKinds.add(trace.mode);
                if (kinds.contains(trace.mode)) {
                    filteredTraces.add(trace);
                    traceSize += trace.totalSize;
                }
            }

            if (some) {
                // A "Some" entry must show every requested kind. Entries showing only part of them
                // belong to a smaller combination.
                if (!entryKinds.containsAll(kinds)) {
                    continue;
                }

                // After the requested kinds are removed, any leftover small-size kind means a
                // larger combination describes this entry exactly, so it is skipped here. Example:
                // kinds {EMPTY} with entry kinds {EMPTY, SMALL} leaves SMALL, and the entry is
                // skipped.
                entryKinds.removeAll(kinds);
                for (ShapeKind otherMode : entryKinds) {
                    if (BadCollectionsReport.smallSizeKinds.contains(otherMode)) {
                        continue entryLoop;
                    }
                }

                if (entry.size < entry.root.getRefCount() || !entryKinds.isEmpty()) {
                    // Entries with only the requested kinds and all references covered belong to the "All" group
                    subgroupEntries.add(entry);
                    subgroupTraces.add(filteredTraces);
                    totalBytes += traceSize;
                }
            } else {
                // "All" needs the entry's kinds to be exactly the requested set. Any extra kind,
                // including SPARSE or MANY_NULLS, excludes it.
                if (!entryKinds.equals(kinds)) {
                    continue;
                }

                // Fewer covered collections than the root's references means not all references
                // are bad, so the entry cannot go into an "All" group.
                if (entry.size < entry.root.getRefCount()) {
                    continue;
                }

                subgroupEntries.add(entry);
                subgroupTraces.add(filteredTraces);
                totalBytes += traceSize;
            }
        }

        return new SourceGroupWithLists(subgroupEntries, subgroupTraces, totalBytes);
    }

    /**
     * Single-kind version of filterByKinds, used for MANY_NULLS and SPARSE. Other kinds on the
     * same entry do not exclude it from "Some". Example: an entry with only MANY_NULLS traces,
     * size 3 and 5 root references, passes "Some" because 3 < 5, and fails "All" because 3 != 5.
     */
    private static SourceGroupWithLists filterByKind(List<Report> entries, ShapeKind kind, boolean some) {
        List<Report> subgroupEntries = new ArrayList<>(5);
        List<List<HeapTrace>> subgroupTraces = new ArrayList<>(5);
        long totalBytes = 0;

        EnumSet<ShapeKind> entryKinds = EnumSet.noneOf(ShapeKind.class);

        for (Report entry : entries) {
            List<HeapTrace> traces = (List<HeapTrace>) entry.payload;
            entryKinds.clear();
            List<HeapTrace> filteredTraces = new ArrayList<>(2);
            long traceSize = 0;
            for (HeapTrace trace : traces) {
                entryKinds.add(trace.mode);
                if (trace.mode == kind) {
                    filteredTraces.add(trace);
                    traceSize += trace.totalSize;
                }
            }

            // Entries without the kind are dropped for both quantifiers. The traces gathered above
            // are then discarded.
            if (!entryKinds.contains(kind)) {
                continue;
            }

            if (some) {
                if (entryKinds.size() <= 1 && entry.size >= entry.root.getRefCount()) {
                    // Entries with only this kind and all references covered belong to the "All" group
                    continue;
                }

                subgroupEntries.add(entry);
                subgroupTraces.add(filteredTraces);
                totalBytes += traceSize;
            } else {
                // "All" needs the requested kind to be the entry's only kind.
                if (entryKinds.size() != 1) {
                    continue;
                }

                // "All" also needs the entry's size to equal the root's reference count exactly.
                if (entry.size != entry.root.getRefCount()) {
                    continue;
                }

                subgroupEntries.add(entry);
                subgroupTraces.add(filteredTraces);
                totalBytes += traceSize;
            }
        }

        return new SourceGroupWithLists(subgroupEntries, subgroupTraces, totalBytes);
    }

    /**
     * Renders each entry as a line with its root, counts of bad collections by type and their
     * waste, followed by the reference path up through the root's parents.
     */
    @Override
    protected final void writeSources(HtmlReport report, SourceGroup group) {
        // Groups built without trace lists, such as those from other checks, fall back to the base
        // rendering.
        if (!(group instanceof SourceGroupWithLists)) {
            super.writeSources(report, group);
            return;
        }

        SourceGroupWithLists groupWithLists = (SourceGroupWithLists) group;

        List<Report> entries = groupWithLists.entries;
        List<List<HeapTrace>> listOfTraces = groupWithLists.traceLists;

        // traceLists lines up with entries by position, so this index picks the filtered traces
        // that belong to the current entry.
        int entryIdx = 0;

        for (Report entry : entries) {
            report.addSpaces(2);
            report.append(entry.root.describe(heap.snapshot, formatter));

            List<HeapTrace> traces = listOfTraces.get(entryIdx);

            report.append(" : reference ");
            // Counts are keyed by the trace site's display name, so traces of the same type from
            // different entries in the list are merged. Example: HashMap traces with counts 3 and
            // 2 become "5 of bad HashMap".
            Object2IntOpenHashMap<String> countsByType = new Object2IntOpenHashMap<>(4);
            long totalSize = 0;

            for (HeapTrace trace : traces) {
                // addTo adds to an existing count or starts from the map's default return value,
                // which is 0 for an Object2IntOpenHashMap not configured otherwise.
                countsByType.addTo(trace.site.displayName, trace.count);
                totalSize += trace.totalSize;
            }

            StringBuilder buf = new StringBuilder(100);

            // Iteration follows the hash map's order, not the order of the traces, so the type
            // order in the line is not stable across inputs.
            Iterator<Object2IntMap.Entry<String>> iterator = countsByType.object2IntEntrySet().iterator();
            while (iterator.hasNext()) {
                Object2IntMap.Entry<String> typeCount = iterator.next();
                buf.append(formatter.formatCount(typeCount.getIntValue())).append(" of bad ").append(formatter.bold(typeCount.getKey())).append(", ");
            }

            // Drops the trailing ", " left by the last type. This assumes at least one trace was
            // appended.
            buf.setLength(buf.length() - 2);
            buf.append(" , waste ").append(formatBytes(totalSize));
            report.append(buf.toString());
            report.addBreak();

            // Walks from the root's parent upward. Each level is indented four more spaces: 4,
            // then 8, then 12, and so on until a node has no parent.
            PathNode node = entry.root.getParent();
            int spaces = 1;

            while (node != null) {
                report.addSpaces(4 * spaces);
                buf = new StringBuilder();
                buf.append(ReportHtmlFormatter.upLeftArrow());
                buf.append(node.describe(heap.snapshot, formatter));
                report.appendLine(buf.toString());
                node = node.getParent();
                spaces++;
            }

            entryIdx++;
        }
    }

    /**
     * Shared explanation for the SMALL and SINGLE_ELEM+SMALL groups. include1 only changes the
     * stated lower bound (1 or 2), and some switches between "Some" and "Each" wording.
     */
    private String describeFewElements(boolean include1, boolean some) {
        String minCount = include1 ? "1" : "2";

        StringBuilder res = new StringBuilder();
        res.append((some ? "Some of the collections above contain just " : "Each of the collections above contains just ") + minCount + "..4 elements (or key-value pairs).");
        res.append("<br>\nSuch collections are wasteful, because their internal implementation consumes memory");
        res.append("<br>\n(sometimes hundreds of bytes per collection), but it's not fully amortized when there are just a few");
        res.append("<br>\nelements inside. Furthermore, if a collection backed by array is allocated with default capacity,");
        res.append("<br>\nsuch as 10 for " + formatter.bold("ArrayList") + " or 16 for " + formatter.bold("HashMap") + ",");
        res.append("<br>\nthe unused backing array slots containing " + formatter.bigCode("nulls") + " waste memory as well.");
        res.append("<br>\nFor example, you may have a class such as:");
        res.append("<br>\n" + exampleDefaultCapacity() + "but " + formatter.bigCode("addToMap()") + " is called just a few times for each " + formatter.bold("Foo") + " instance.");
        res.append("<br>\n");
        res.append("<br>\nTo address the problem, such collections should be initialized with small capacity, e.g.");
        res.append("<br>\n" + exampleTwoCapacity());
        return res.toString();
    }

    /**
     * Same as describeFewElements, but for groups that also contain EMPTY. The remedy is lazy
     * creation with capacity 2 instead of a capacity-2 field initializer.
     */
    private String describeEmptyOrFew(boolean include1, boolean some) {
        String minCount = include1 ? "1" : "2";

        StringBuilder res = new StringBuilder();
        res.append((some ? "Some of the collections above are either empty or contain" : "Each of the collections above is either empty or contains") + " just " + minCount + "..4 elements (or key-value pairs).");
        res.append("<br>\nSuch collections are wasteful. Their internal implementation consumes memory");
        res.append("<br>\n(sometimes hundreds of bytes per collection), but it's either not used at all (in empty collections)");
        res.append("<br>\nor not fully amortized (in small-size collections). Furthermore, if a collection backed by array");
        res.append("<br>\nis allocated with default capacity, such as 10 for " + formatter.bold("ArrayList") + " or 16 for " + formatter.bold("HashMap") + ",");
        res.append("<br>\nthe unused backing array slots containing " + formatter.bigCode("nulls") + " waste memory as well.");
        res.append("<br>\nFor example, you may have a class such as:");
        res.append("<br>\n" + exampleDefaultCapacity() + "but " + formatter.bigCode("addToMap()") + " is either never called or called just a few times for each " + formatter.bold("Foo") + " instance.");
        res.append("<br>\n");
        res.append("<br>\nTo address the problem, you should initialize these collections lazily and with small capacity, e.g.");
        res.append("<br>\n" + exampleSmallCapacity());
        return res.toString();
    }

    /**
     * Static explanation returned for the JDK-managed group. It does not depend on the group's
     * contents.
     */
    private String describeJdkClasses() {
        StringBuilder res = new StringBuilder();
        res.append("Bad collections managed by JDK classes are hard to fix, because you cannot modify");
        res.append("<br>\nthe code that creates and updates them. You will need to check the code of the respective");
        res.append("<br>\nJDK classes to understand its inner workings. In some cases, it may be possible to use");
        res.append("<br>\nreflection to access or modify the problematic collections.");
        return res.toString();
    }

    /**
     * Sample class with a default-capacity HashMap field, wrapped in bigCode. The trailing break
     * lets callers append a sentence on the next line.
     */
    private String exampleDefaultCapacity() {
        StringBuilder res = new StringBuilder();
        res.append("&nbsp&nbspclass Foo {");
        res.append("<br>\n");
        res.append("&nbsp&nbsp");
        res.append("&nbsp&nbspMap<K, V> map = new HashMap<>();  // Allocated with default capacity 16");
        res.append("<br>\n");
        res.append("&nbsp&nbsp");
        res.append("&nbsp&nbspvoid addToMap(K key, V val) { map.put(key, val); }");
        res.append("<br>\n");
        res.append("&nbsp&nbsp");
        res.append("&nbsp&nbsp...");
        res.append("<br>\n");
        res.append("&nbsp&nbsp}");
        return formatter.bigCode(res.toString()) + "<br>\n";
    }

    /**
     * Lazy-init sample with capacity 2. It has no trailing break because callers place it at the
     * end of an explanation.
     */
    private String exampleSmallCapacity() {
        StringBuilder res = new StringBuilder();
        res.append("&nbsp&nbspvoid addToMap(K key, V val) {");
        res.append("<br>\n");
        res.append("&nbsp&nbsp");
        res.append("&nbsp&nbspif (map == null) map = new HashMap<>(2);  // Init with capacity 2");
        res.append("<br>\n");
        res.append("&nbsp&nbsp");
        res.append("&nbsp&nbspmap.put(key, val);");
        res.append("<br>\n");
        res.append("&nbsp&nbsp}");
        return formatter.bigCode(res.toString());
    }

    /**
     * Sample replacing a one-element map with plain key and value fields, used in the "All" case
     * where each collection holds a single element.
     */
    private String exampleSingleField() {
        StringBuilder res = new StringBuilder();
        res.append("&nbsp&nbspclass Foo {");
        res.append("<br>\n");
        res.append("&nbsp&nbsp");
        res.append("&nbsp&nbspK key; V value;");
        res.append("<br>\n");
        res.append("&nbsp&nbsp");
        res.append("&nbsp&nbsp...");
        res.append("<br>\n");
        res.append("&nbsp&nbsp}");
        return formatter.bigCode(res.toString()) + "<br>\n";
    }

    /**
     * Sample field initialized with capacity 2, ending in a break so text such as "and/or
     * initialized lazily" can follow.
     */
    private String exampleTwoCapacity() {
        StringBuilder res = new StringBuilder();
        res.append("&nbsp&nbspclass Foo {");
        res.append("<br>\n");
        res.append("&nbsp&nbsp");
        res.append("&nbsp&nbspMap<K, V> map = new HashMap<>(2);  // Init with capacity 2");
        res.append("<br>\n");
        res.append("&nbsp&nbsp");
        res.append("&nbsp&nbsp...");
        res.append("<br>\n");
        res.append("&nbsp&nbsp}");
        return formatter.bigCode(res.toString()) + "<br>\n";
    }

    /**
     * Plain-text quantifier for explanation bodies. Headlines use a highlighted "All" instead.
     */
    private static String quantifier(boolean some) {
        return some ? "Some" : "All";
    }

    /**
     * The three small-size kinds. filterByKinds uses them to send each "Some" entry to the one
     * combination matching all its small-size kinds.
     */
    private static final EnumSet<ShapeKind> smallSizeKinds = EnumSet.of(ShapeKind.EMPTY, ShapeKind.SINGLE_ELEM, ShapeKind.SMALL);
}
