/*
 * Builds one HTML page from a finished heap analysis by running a fixed sequence of report
 * sections over the dump, from top-level counts through GC roots, garbage, waste categories,
 * threads, properties and JVM flags. Each section is opened on the shared ReportSection, filled
 * through the shared HtmlReport writer with the shared formatter, and closed with writeDetails
 * before the next one opens. Problem checks go through addReport, which may append their full text
 * and always collects a short note into easyFixes. Writing GC-root chains registers stack traces
 * in stackTraces as a side effect, and render turns those into modals only after every section is
 * done. render then hands the notes to writeIssues, inserts any read warnings at the top and wraps
 * the page, so the call order inside render matters.
 */
package com.beltarex.report;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import com.beltarex.analysis.Allocation;
import com.beltarex.analysis.AnalysisResult;
import com.beltarex.analysis.BoxedNumStats;
import com.beltarex.analysis.ClusterStats;
import com.beltarex.analysis.ClusterSummary;
import com.beltarex.analysis.DecayCounter;
import com.beltarex.analysis.GcType;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.HeapObject;
import com.beltarex.analysis.IndexedDecay;
import com.beltarex.analysis.JvmInfo;
import com.beltarex.analysis.KindStat;
import com.beltarex.analysis.ProblemKind;
import com.beltarex.analysis.ProblemStats;
import com.beltarex.analysis.Report;
import com.beltarex.analysis.ReportIndex;
import com.beltarex.analysis.TopClassStats;
import com.beltarex.collect.GCRootPath;
import com.beltarex.collect.CachedRootPath;
import com.beltarex.collect.GenerationNames;
import com.beltarex.collect.MultiRootPath;
import com.beltarex.collect.Sampler;
import com.beltarex.collect.SingleRootPath;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.ObjectReference;
import com.beltarex.heap.Reference;
import com.beltarex.heap.ReferenceValue;
import com.beltarex.heap.ThreadRecord;
import com.beltarex.license.AnalysisConfig;
import com.beltarex.license.ObjectStats;
import com.beltarex.license.ProblemSink;
import com.beltarex.license.ReportNode;
import com.beltarex.license.ValueFormatter;
import com.beltarex.analysis.problems.BadCollectionsReport;
import com.beltarex.analysis.problems.BoxedNumbersReport;
import com.beltarex.analysis.problems.DirectBufferCheck;
import com.beltarex.analysis.problems.DirectBufferProblem;
import com.beltarex.analysis.problems.DirectBufferReport;
import com.beltarex.analysis.problems.DuplicateStringsProblem;
import com.beltarex.analysis.problems.HumongousArrayCheck;
import com.beltarex.analysis.problems.HumongousOomProblem;
import com.beltarex.analysis.problems.JdkStringsReport;
import com.beltarex.analysis.problems.JettyHeaderCacheProblem;
import com.beltarex.analysis.problems.JvmFlagsCheck;
import com.beltarex.analysis.problems.NettyPoolChunkCheck;
import com.beltarex.analysis.problems.OptionalObjectsCheck;
import com.beltarex.analysis.problems.ReportBase;
import com.beltarex.analysis.problems.SslEngineBufferCheck;
import com.beltarex.analysis.problems.SuspiciousStringsCheck;
import com.beltarex.analysis.problems.UnusualOomProblem;
import com.beltarex.analysis.problems.RxJavaThreadLeakProblem;
import com.beltarex.analysis.problems.WeakReferencesCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The per-render state (writer content, easyFixes, stackTraces, hasOomThread) is never reset, so a
 * second render call on the same instance would append to the output and lists the first call left
 * behind.
 */
public final class HeapReport {
  /**
   * Source of every count, size, per-class statistic and analysis the page prints; its snapshot
   * supplies threads, classes, records and read flags.
   */
  private final HeapAnalysis dump;
  private final JvmInfo vmInfo;
  /**
   * Supplies the version, list limit and size threshold, and is passed on to every problem check.
   */
  private final ProblemSink settings;
  private final String version;
  /**
   * Byte cut-off computed once from the dump's total bytes; rows in per-class, duplicate,
   * bad-kind, boxed and humongous tables must reach it, and every check receives it.
   */
  private final long threshold;
  /**
   * Number of below-threshold entries addTopDuplicates may still take after the first entry under
   * the threshold.
   */
  private final int listLimit;
  /**
   * Pairs the heap total with the threshold; passed to each analysis, and its overhead field is
   * the base for the narrower configs built for old gen, finalization and long chains.
   */
  private final AnalysisConfig sizeFilter;
  /**
   * Converts byte counts into percent of the heap total it was built with; every percent gate in
   * render and the section helpers compares its result.
   */
  private final ObjectStats percentCalc;
  /**
   * The page being built; most sections append to it, while bad collections and writeWarnings
   * insert text at earlier offsets.
   */
  private final HtmlReport writer;
  /**
   * Shared by every helper; escaping is switched on around index building, tree building and chain
   * output and switched back off right after, so any new code that turns it on must turn it off on
   * every exit.
   */
  private final ReportHtmlFormatter formatter;
  /**
   * Tracks the currently open section; each add/start call in render is matched by a later
   * writeDetails before the next section opens.
   */
  private final ReportSection sections;
  /**
   * One short HTML note per check whose report is non-empty, filled only by addReport; reportCount
   * returns its size and render passes it to writeIssues.
   */
  private final List easyFixes = new ArrayList<>();
  /**
   * Built over the same formatter; its OOM part is enabled only when render finds a thread that
   * threw OutOfMemoryError.
   */
  private final AiInstructions aiInstructions;
  /**
   * Maps each generated trace id to its GCRootPath; stackTraceLink fills it while chains are
   * written and render reads it once, after all sections, to emit one modal per id.
   */
  private final HashMap stackTraces = new HashMap<>();
  /**
   * Supplies the OOM thread, the per-state thread counts and the groups of threads sharing a stack
   * trace.
   */
  private final ThreadReport threadReport;
  /**
   * Set in render's OOM step and read by writeHumongousObjects, so the humongous section has to
   * run after that step.
   */
  private boolean hasOomThread;
  /**
   * Either null or two entries: a display description printed in the header and the raw app name
   * passed to writePage.
   */
  private final String[] appInfo;
  /**
   * Header row placed first in each multi-thread table of writeThreadsSection; the same array
   * object is reused for every group.
   */
  private static final String[] THREAD_HEADERS = {"Thread ID", "Name", "Daemon"};

  /**
   * Wires every helper over one formatter and one percent calculator and derives the threshold
   * from the dump's total bytes once; nothing is written until render runs.
   */
  public HeapReport(HeapAnalysis analysis, ProblemSink sink) {
    dump = analysis;
    vmInfo = analysis.jvmInfo();
    settings = sink;
    version = sink.version;
    threshold = sink.thresholdFor(analysis.totalBytes());
    listLimit = sink.listLimit;
    sizeFilter = new AnalysisConfig(analysis.totalBytes(), threshold);
    percentCalc = new ObjectStats(analysis.totalBytes(), ReportHtmlFormatter.lessThanCode());
    writer = new HtmlReport();
    formatter = new ReportHtmlFormatter(sizeFilter, percentCalc);
    // Sections write into the same writer, so section headers and the tables render adds
    // interleave in one stream.
    sections = new ReportSection(writer, formatter, percentCalc);
    threadReport = new ThreadReport(analysis, formatter);
    aiInstructions = new AiInstructions(formatter);
    Map props;
    String[] info;
    // When properties can't be loaded or carry no app name, appInfo stays null and both the header
    // line and the page-title argument are left out.
    if ((props = analysis.loadSystemProperties()) != null) {
      String appName = (String) props.get("com.linkedin.app.name");
      String machine = (String) props.get("com.linkedin.app.machine");
      String instance = (String) props.get("com.linkedin.app.instance");
      if (appName != null) {
        // For name "svc", machine "h1" and instance "2" the description ends in "svc, host: h1:2";
        // without an instance it ends in "host: h1", and without a machine only the name follows
        // the prefix.
        String description = "Acme app: " + appName;
        if (machine != null) {
          description += ", host: " + machine + (instance != null ? ":" + instance : "");
        }
        // Index 0 is the escaped-on-output description, index 1 the bare app name used by
        // writePage.
        info = new String[] {description, appName};
      } else {
        info = null;
      }
    } else {
      info = null;
    }
    appInfo = info;
  }

  /**
   * Writes every section in a fixed order and returns the page text. The OOM step must precede
   * writeHumongousObjects because of hasOomThread, every chain-writing section must precede the
   * stack-trace loop that emits modals, every addReport call must precede writeIssues, and
   * writeWarnings runs last so its insert at offset 0 lands above everything else.
   */
  public final String render() {
    // Opens the statistics section that the header lines and the following tables fill; it carries
    // no problem text and no problem level.
    sections.addFullSection(
        "Top-Level Stats",
        "",
        "",
        "",
        "#top_level_stats",
        null,
        MetricKind.SIZE,
        true);
    writer.addFormattedLine("Generated by BeltaRex version %s", new Object[] {version});
    writer.addBreak();
    // The description comes from system properties, which are arbitrary text, so it is escaped
    // before going into the page.
    if (appInfo != null) {
      writer.appendLine(escapeHtml(appInfo[0]));
    }
    // The timestamp is wrapped in a Date so the format string prints it through Date.toString.
    writer.addFormattedLine("Heap dump %s created on %s", new Object[] {dump.snapshot.fileName, new Date(dump.snapshot.timestamp)});
    writer.addFormattedLine("JVM version: %s", new Object[] {dump.javaVersion()});
    // First table splits object counts and bytes into instances, object arrays and primitive
    // arrays, with the dump's totals in the last column.
    writer.beginTable(false, 0, new String[] {"", "Instances", "Object arrays", "Primitive arrays", "Total"});
    String[] objectRow = new String[5];
    objectRow[0] = ReportHtmlFormatter.bold("Objects");
    objectRow[1] = formatter.formatCount(dump.instanceCount);
    objectRow[2] = formatter.formatCount(dump.objectArrayCount);
    objectRow[3] = formatter.formatCount(dump.primitiveArrayCount);
    objectRow[4] = formatter.formatCount(dump.totalCount());
    writer.addTableRow(objectRow);
    String[] byteRow = new String[5];
    byteRow[0] = ReportHtmlFormatter.bold("Bytes");
    byteRow[1] = formatter.formatBytes(dump.instanceBytes);
    byteRow[2] = formatter.formatBytes(dump.objectArrayBytes);
    byteRow[3] = formatter.formatBytes(dump.primitiveArrayBytes);
    byteRow[4] = formatter.formatBytes(dump.totalBytes());
    writer.addTableRow(byteRow);
    writer.endTable();
    long maxHeap = vmInfo.maxHeapSize;
    String[] liveHeader = new String[] {"", "Live", "Garbage", "Total objects"};
    String[] liveCountRow = new String[4];
    liveCountRow[0] = ReportHtmlFormatter.bold("Objects");
    liveCountRow[1] = formatter.formatCount(dump.liveCount);
    liveCountRow[2] = formatter.formatCount(dump.garbageCount());
    liveCountRow[3] = formatter.formatCount(dump.totalCount());
    String[] liveByteRow = new String[4];
    liveByteRow[0] = ReportHtmlFormatter.bold("Bytes");
    liveByteRow[1] = formatter.formatBytes(dump.liveBytes);
    liveByteRow[2] = formatter.formatBytes(dump.garbageBytes());
    liveByteRow[3] = formatter.formatBytes(dump.totalBytes());
    // The max-heap column appears only when JVM info reports a positive value; the count row gets
    // an empty cell so both rows keep the same width as the widened header.
    if (maxHeap > 0L) {
      liveHeader = ValueFormatter.appendElement(liveHeader, "Max heap");
      liveCountRow = ValueFormatter.appendElement(liveCountRow, "");
      liveByteRow = ValueFormatter.appendElement(liveByteRow, formatter.formatBytes(maxHeap));
    }
    writer.beginTable(false, 0, liveHeader);
    writer.addTableRow(liveCountRow);
    writer.addTableRow(liveByteRow);
    writer.endTable();
    writer.beginTable(false, 0, new String[] {"Number of classes", "Number of threads"});
    // The class count is the length of the per-class statistics array.
    writer.addTableRow(new String[] {formatter.formatCount(dump.classStats.length), formatter.formatCount(dump.snapshot.threads.size())});
    writer.endTable();
    writer.beginTable(false, 0, new String[] {"JVM pointer size", "Object header size"});
    writer.addTableRow(new String[] {formatter.formatCount(dump.pointerSize), formatter.formatCount(dump.headerSize)});
    writer.endTable();
    // Closes the top-level section; each writeDetails ends whatever section was opened before it.
    sections.writeDetails();
    ReportNode oomThread;
    // The returned pair holds the thread's info first and its frame lines second; null means no
    // thread threw OutOfMemoryError and the not-found branch runs.
    if ((oomThread = threadReport.describeOomThread(formatter)) != null) {
      hasOomThread = true;
      ThreadInfo oomInfo = (ThreadInfo) oomThread.first;
      // Level 0 marks the found case and level 2 the not-found case, the same levels the
      // long-chain and thread-count statuses use for their worst and quietest values.
      String oomFound = ReportHtmlFormatter.overheadSpan("found", 0, false);
      sections.addFullSection("Thread throwing OutOfMemoryError", oomFound, "Thread throwing OutOfMemoryError", "This dump was generated after the thread below threw <cd>OutOfMemoryError</cd>.<br>\nThis may be caused by one or more of the following things:<br>\n- your heap is too small<br>\n- your app wastes memory somewhere<br>\n- your app has a memory leak<br>\n- your app tries to allocate an array bigger than the JVM limit<br>\nSee other report sections for more concrete clues and solutions.", "#thread_throwing_oom", ProblemLevel.REAL, MetricKind.SIZE, true);
      sections.addFound(new StringBuilder().append("thread with name: ").append(oomInfo.name).toString());
      writer.appendLine(ReportHtmlFormatter.bold("This dump was created after OutOfMemoryError in the following thread:"));
      writer.addBreak();
      addThreadName(oomInfo.name, oomInfo.daemon);
      // Entries come in pairs: a stack frame line, then its local variables (or null)
      String[] frameLines = (String[]) oomThread.second;
      // The loop index advances twice per pass, once inside the body and once in the header; with
      // four entries it prints frame 0 with locals 1, then frame 2 with locals 3, and skips the
      // locals block when its entry is null.
      for (int li = 0; li < frameLines.length; li++) {
        writer.appendLine(frameLines[li++]);
        if (frameLines[li] != null) {
          writer.append(ReportHtmlFormatter.collapsible(new StringBuilder().append(ReportHtmlFormatter.nonBreakingSpace()).append(ReportHtmlFormatter.bold(" Local variables")).toString(), frameLines[li]));
        }
      }
      // Only reached when an OOM thread exists, so the AI instructions mention the OOM section
      // only in that case.
      aiInstructions.enableOomSection();
    } else {
      String notFound = ReportHtmlFormatter.overheadSpan("not found", 2, false);
      // In the not-found case the status is folded into the title and the section gets no problem
      // text, so it only records the negative finding.
      sections.addFullSection(new StringBuilder().append("Thread throwing OutOfMemoryError").append(notFound).toString(), "", "", "", "#thread_throwing_oom", ProblemLevel.REAL, MetricKind.SIZE, false);
    }
    sections.writeDetails();
    sections.addSection("Where Memory Goes, by Class", "", "High percentage of memory is used by instances of some class(es).", "Instances of some class(es) take up a big percentage of memory.<br>\nThat can happen when the number of instances is very high, or their size<br>\nis very large (e.g. for arrays). Depending on whether all these instances<br>\nare really necessary or not, and also whether they are live or garbage,<br>\nthis may or may not be a problem. See other report sections for more details<br>\nabout these objects.", "Objects of class", "#where_memory_goes_by_class", 10.0, ProblemLevel.WARNING, MetricKind.SIZE);
    long reportThreshold;
    // The class index is built with a tenth of the report threshold; a 10,000,000-byte threshold
    // gives 1,000,000.
    long classThreshold = (reportThreshold = settings.thresholdFor(dump.totalBytes())) / 10L;
    ReportIndex classIndex = new ReportIndex(dump);
    // Escaping is on only while the index builds its text, and off again before the next formatter
    // calls, which expect unescaped output.
    formatter.setEscaping(true);
    classIndex.buildIndex(sizeFilter, classThreshold, formatter);
    formatter.setEscaping(false);
    // The table starts with the classes that pass the threshold by implementation-inclusive size.
    List topClasses = dump.classGroupStats().topBy(reportThreshold, obj -> obj.implInclusiveSize.get());
    // Identity map used as a set of already listed class objects, compared by reference rather
    // than equals.
    IdentityHashMap listed = new IdentityHashMap<>();
    for (HeapObject obj : (List<HeapObject>) topClasses) {
      listed.put(obj, obj);
    }
    List topByRetained = dump.classGroupStats().topBy(reportThreshold, obj -> obj.retainedSize);
    int extra = 0;
    for (HeapObject candidate : (List<HeapObject>) topByRetained) {
      // A class ranked by retained size is added only when its retained size is at least 50 times
      // the threshold and it isn't listed yet; with a 2,000,000-byte threshold that means
      // 100,000,000 bytes, and at most 50 such classes are added.
      if (candidate.retainedSize < reportThreshold * 50L || listed.containsKey(candidate)) {
          continue;
      }
      topClasses.add(candidate);
      listed.put(candidate, candidate);
      if (++extra >= 50) {
          break;
      }
    }
    // These checks run while the by-class section is open, so their notes link to it.
    addReport(new JdkStringsReport(dump, formatter, threshold, settings));
    // The index entry for java.lang.String feeds the suspicious-strings check; it may be null when
    // the index holds nothing for that class.
    AnalysisResult stringResult = classIndex.lookup(dump.snapshot.findClass("java.lang.String"));
    addReport(new SuspiciousStringsCheck(dump, stringResult, formatter, threshold, settings));
    WeakReferencesCheck weakRefs = new WeakReferencesCheck(dump, formatter, threshold, settings);
    addReport(weakRefs);
    // Classes the weak-reference check flags are also added to the table, skipping duplicates by
    // identity and with no cap on how many.
    if (!weakRefs.suspectRefs.isEmpty()) {
      for (HeapObject obj : (List<HeapObject>) weakRefs.suspectRefs) {
        if (!listed.containsKey(obj)) {
          topClasses.add(obj);
          listed.put(obj, obj);
        }
      }
    }
    addReport(new OptionalObjectsCheck(dump, formatter, threshold, settings));
    // The table's row count is taken here, so every addition to topClasses has to happen above
    // this line.
    writer.beginTable(true, topClasses.size(), new String[] {ReportHtmlFormatter.tooltipSpan("# instances |", "How many instances of the given class there are in this dump."), ReportHtmlFormatter.tooltipSpan("Shallow size |", "How much memory is used by all instances of the given class."), ReportHtmlFormatter.tooltipSpan("Impl-incl. size |", "Implementation-inclusive size. This is bigger than shallow size for collections, Strings and a few other classes. It includes the size of implementation, for example memory used by internal HashMap$Node objects in HashMap, internal char[] array in String, etc."), ReportHtmlFormatter.tooltipSpan("Retained memory |", "How much memory is used by instances of the given class, plus all other objects that those instances reference, transitively."), "Class name"});
    for (HeapObject obj : (List<HeapObject>) topClasses) {
      sections.addObjectRow(obj.implInclusiveSize.get(), formatter.classRef(obj.classInfo.name));
      String chains = null;
      AnalysisResult chainResult;
      // Chains are shown only for classes the index knows; they are built in a separate HtmlReport
      // so the text can be wrapped in a collapsible row under the class row.
      if ((chainResult = classIndex.lookup(obj.classInfo)) != null) {
        HtmlReport chainReport = new HtmlReport();
        writeReferenceChainsTo(chainResult, chainReport);
        chains = chainReport.getContent();
      }
      writer.addTableRow(new String[] {formatter.formatCount(obj.count), formatter.formatBytes(obj.shallowSize), formatter.formatBytes(obj.implInclusiveSize.get()), formatter.formatBytes(obj.retainedSize), formatter.classRef(obj.classInfo.name)});
      if (chains != null) {
        // The chain row spans all five columns of the class table.
        writer.addSpanRow(ReportHtmlFormatter.collapsible("Reference chains", chains), 5, false);
      }
    }
    writer.endTable();
    sections.writeDetails();
    // startSection defers the header, because whether the section starts collapsed is only known
    // once the roots have been examined.
    sections.startSection("Where Memory Goes, by GC Root", "", "High percentage of memory retained by one or more GC roots, or memory leak.", ReportTexts.gcRootText, "", "#where_memory_goes_by_gc_root", 20.0, ProblemLevel.WARNING, MetricKind.SIZE, false, true);
    HtmlReport rootReport = new HtmlReport();
    // The root table is rendered into its own buffer first, so the leak result can set the
    // collapsed state before writeHeader, and the buffered table is appended after the header.
    boolean leakFound = writeRootSection(dump.rootPaths, false, sizeFilter, true, rootReport);
    sections.setCollapsed(leakFound);
    sections.writeHeader();
    writer.append(rootReport.getContent());
    // The old-gen pass runs only when the dump has more than one generation; its threshold is 1%
    // of generation-2 bytes, so 5,000,000,000 bytes give 50,000,000, and no random sample follows
    // because oldGenOnly blocks it.
    if (dump.snapshot.generations > 1) {
      sections.writeText("Reference Chains with High Retained Memory - Old Gen");
      AnalysisConfig oldGenConfig = new AnalysisConfig(sizeFilter.overhead, dump.totalBytesAt(2) / 100L);
      writeRootSection(dump.rootPaths, true, oldGenConfig, true, writer);
    }
    sections.writeDetails();
    String garbageSize = formatter.overheadLabelNamed(dump.garbageBytes(), 30.0, "Garbage size");
    sections.addSection("Live vs Garbage Objects", garbageSize, "High percentage of memory is used by unreachable (garbage) objects.", ReportTexts.garbageText, "Garbage instances of", "#live_vs_garbage_objects", 5.0, ProblemLevel.WARNING, MetricKind.SIZE);
    writer.beginTable(false, 0, new String[] {"", "Live", "Garbage", "Total"});
    String[] liveObjRow = new String[4];
    liveObjRow[0] = ReportHtmlFormatter.bold("Objects");
    liveObjRow[1] = formatter.formatCount(dump.liveCount);
    liveObjRow[2] = formatter.formatCount(dump.garbageCount());
    liveObjRow[3] = formatter.formatCount(dump.totalCount());
    writer.addTableRow(liveObjRow);
    String[] liveByteCells = new String[4];
    liveByteCells[0] = ReportHtmlFormatter.bold("Bytes");
    liveByteCells[1] = formatter.formatBytes(dump.liveBytes);
    liveByteCells[2] = formatter.formatBytes(dump.garbageBytes());
    liveByteCells[3] = formatter.formatBytes(dump.totalBytes());
    writer.addTableRow(liveByteCells);
    writer.endTable();
    writer.appendLine("Details:");
    // Garbage rows are picked by total shallow size per class, while each row shows sums over the
    // per-generation arrays.
    List garbageDetails = dump.classGroupStats().topBy(threshold, obj -> obj.shallowSize);
    beginGarbageTable(garbageDetails.size());
    for (HeapObject obj : (List<HeapObject>) garbageDetails) {
      // The per-generation garbage sizes are summed to one value that fills the row and goes to
      // the section.
      long garbageSum = Arrays.stream(obj.garbageSizes).sum();
      String classRef = formatter.classRef(obj.classInfo.name);
      String[] detailRow = new String[5];
      detailRow[0] = formatter.formatCount(Arrays.stream(obj.garbageCounts).sum());
      detailRow[1] = formatter.formatBytes(garbageSum);
      detailRow[2] = formatter.formatCount(Arrays.stream(obj.liveCounts).sum());
      detailRow[3] = formatter.formatBytes(Arrays.stream(obj.liveSizes).sum());
      detailRow[4] = classRef;
      writer.addTableRow(detailRow);
      sections.addObjectRow(garbageSum, classRef);
    }
    writer.endTable();
    // One block per generation, numbered from 1 up to the generation count; the same number
    // indexes the name table and the per-class arrays.
    if (dump.snapshot.generations > 0) {
      for (int gen = 1; gen <= dump.snapshot.generations; gen++) {
        sections.writeText(new StringBuilder().append("LIVE VS GARBAGE OBJECTS - ").append(GenerationNames.NAMES[gen]).append(" GEN").toString());
        // A fresh local per pass gives the ranking lambda below an effectively final copy of the
        // generation number.
        int genIndex = gen;
        Object[] counts = new Object[3];
        counts[0] = formatter.formatCount(dump.liveCountAt(genIndex));
        counts[1] = formatter.formatCount(dump.garbageCountAt(genIndex));
        // The generation's total count is computed here from its live and garbage counts.
        counts[2] = formatter.formatCount(dump.liveCountAt(genIndex) + dump.garbageCountAt(genIndex));
        writer.addFormattedLine("Live objects: %s, garbage objects: %s, total objects: %s", counts);
        writer.addFormattedLine("Live bytes: %s, garbage bytes: %s, total bytes: %s", new Object[] {formatter.formatBytes(dump.liveBytesAt(genIndex)), formatter.formatBytes(dump.garbageBytesAt(genIndex)), formatter.formatBytes(dump.totalBytesAt(genIndex))});
        writer.addBreak();
        // Classes are ranked within the generation by live plus garbage bytes in that generation.
        List genList = dump.classGroupStats().topBy(threshold, obj -> obj.liveSizes[genIndex] + obj.garbageSizes[genIndex]);
        beginGarbageTable(genList.size());
        for (HeapObject obj : (List<HeapObject>) genList) {
          writer.addTableRow(new String[] {formatter.formatCount(obj.garbageCounts[genIndex]), formatter.formatBytes(obj.garbageSizes[genIndex]), formatter.formatCount(obj.liveCounts[genIndex]), formatter.formatBytes(obj.liveSizes[genIndex]), formatter.classRef(obj.classInfo.name)});
        }
        writer.endTable();
      }
    }
    sections.writeDetails();
    // Per-object overhead is the header size plus the own fields of java.lang.Object; with a
    // 12-byte header and no such fields it is 12.
    int objectHeaderSize = dump.headerSize + dump.snapshot.findClass("java.lang.Object").ownFieldsSize();
    // The int size times the long count yields a long; 12 bytes times 10,000,000 objects gives
    // 120,000,000 bytes.
    long headerOverhead = objectHeaderSize * dump.totalCount();
    String headerOverheadText = formatter.overheadLabel(headerOverhead, 15.0);
    sections.addSection("Fixed per-object overhead", headerOverheadText, "Memory is wasted due to per-object overhead of instances of some class(es).", ReportTexts.smallObjectText, "Per-object overhead of", "#object_headers", 5.0, ProblemLevel.WARNING, MetricKind.OVHD);
    writer.beginTable(false, 0, new String[] {"Fixed per-object overhead", "Total overhead"});
    writer.addTableRow(new String[] {formatter.formatSize(objectHeaderSize), formatter.formatBytes(headerOverhead)});
    writer.endTable();
    writer.appendLine("Details:");
    // The count is widened to long before multiplying so the product can't overflow an int;
    // 300,000,000 objects times 16 bytes already exceeds the int range.
    List headerList = dump.classGroupStats().topBy(threshold, obj -> (long) obj.count * objectHeaderSize);
    writer.beginTable(true, headerList.size(), new String[] {"#instances", "(Average) object<br>\nsize", "Total overhead<br>\nper class", "Class name"});
    for (HeapObject obj : (List<HeapObject>) headerList) {
      long classOverhead = (long) obj.count * objectHeaderSize;
      String[] headerRow = new String[4];
      headerRow[0] = formatter.formatCount(obj.count);
      // Object arrays have no fixed instance size, so the average shallow size per array is shown,
      // truncated by integer division; other classes show their instance size.
      headerRow[1] = formatter.formatSize(obj.classInfo.isObjectArray() ? (int) (obj.shallowSize / obj.count) : obj.classInfo.instanceSize);
      headerRow[2] = formatter.formatBytes(classOverhead);
      headerRow[3] = formatter.classRef(obj.classInfo.name);
      writer.addTableRow(headerRow);
      sections.addObjectRow(classOverhead, formatter.classRef(obj.classInfo.name));
    }
    writer.endTable();
    sections.writeDetails();
    long finalizableSize = dump.finalizableBytes;
    long finalizableCount = dump.finalizableCount;
    String finalizationSize;
    String finalizationNote;
    String finalizationLabel;
    // When finalizable bytes stay under 5% of the heap but at least 5,000 objects wait, the label
    // reports the object count; otherwise it reports the size.
    if (!(percentCalc.percentOf(finalizableSize) >= 5.0) && finalizableCount >= 5000L) {
      // 10,000 or more waiting objects map to level 0 and 5,000 to 9,999 to level 1.
      int finalizeLevel = finalizableCount >= 10000L ? 0 : finalizableCount >= 5000L ? 1 : 2;
      finalizationSize = ReportHtmlFormatter.overheadSpan(new StringBuilder().append("Number of objects: ").append(finalizableCount).toString(), finalizeLevel, false);
      finalizationNote = "Large number of objects awaiting finalization.";
      finalizationLabel = "Large number of objects";
    } else {
      finalizationSize = formatter.overheadLabelNamed(finalizableSize, 5.0, "Size");
      finalizationNote = "A lot of memory is used by objects awaiting finalization.";
      finalizationLabel = "High memory usage";
    }
    sections.addSection("Objects Awaiting Finalization", finalizationSize, finalizationNote, "There are unreachable objects in this dump that override <cd>Object.finalize()</cd> method,<br>\nbut that method hasn't been called for them yet. These objects either take a lot of memory,<br>\nor there are too many of them.<br>\nThe <cd>finalize()</cd> method is typically overwritten to close/clean up some resources associated<br>\nwith the given object before this object is GCed. If the number of such objects is small<br>\nand their finalizers run quickly, it all works well. However, all the objects awaiting finalization<br>\nare managed by a single queue and thread. Thus, if there are many such objects, and/or their<br>\nfinalizers take a long time, or just one finalizer hangs (e.g. because of a deadlock), the<br>\nfinalization queue builds up. In the worst case, it may use up all the memory.", finalizationLabel, "#memory_retained_by_objects_awaiting_finalization", 5.0, ProblemLevel.REAL, MetricKind.SIZE);
    if (dump.finalizableBytes > 0L) {
      int byCount = 0;
      // The same 5% test as the label decides whether finalizable bytes become a sized row;
      // otherwise a count note is added once more than 5,000 objects wait.
      if (percentCalc.percentOf(finalizableSize) >= 5.0) {
        sections.addObjectRow(dump.finalizableBytes, "by objects awaiting finalization.");
      } else if (finalizableCount > 5000L) {
        byCount = 1;
        sections.addNote(new StringBuilder().append("There are ").append(finalizableCount).append(" objects awaiting finalization.").toString());
      }
      // In the count case the root threshold is 1% of finalizable bytes, so 2,000,000 bytes give
      // 20,000; otherwise it is a tenth of the main threshold.
      AnalysisConfig finalizeConfig = byCount != 0 ? new AnalysisConfig(sizeFilter.overhead, finalizableSize / 100L) : new AnalysisConfig(sizeFilter.overhead, sizeFilter.threshold / 10L);
      // Roots of finalizable objects are listed without a random sample, and their leak result is
      // not used.
      writeRootSection(dump.objectsAwaitingFinalization, false, finalizeConfig, false, writer);
      sections.writeDetails();
    }
    HeapSnapshot snapshot = dump.snapshot;
    ProblemStats strings = dump.dupStrings;
    String stringOverhead = formatter.overheadLabel(strings.overhead, 2.0);
    sections.addSection("Duplicate Strings", stringOverhead, "Memory is wasted by duplicate strings.", ReportTexts.duplicateStringText, "Copies of string", "#duplicate_strings", 2.0, ProblemLevel.REAL, MetricKind.OVHD);
    String[] stringHeader = new String[4];
    stringHeader[0] = ReportHtmlFormatter.tooltipSpan("Total strings", "Total number of String objects in this dump. E.g. 4 for objects &quot;a&quot;, &quot;b&quot;, &quot;c&quot;, &quot;a&quot;.");
    stringHeader[1] = ReportHtmlFormatter.tooltipSpan("Unique strings", "Number of unique string values in this dump. E.g. 3 for objects &quot;a&quot;, &quot;b&quot;, &quot;c&quot;, &quot;a&quot;.");
    stringHeader[2] = ReportHtmlFormatter.tooltipSpan("Duplicate values", "Number of unique strings with _more than one copy_ in this dump. E.g. 2 for objects &quot;a&quot;, &quot;b&quot;, &quot;c&quot;, &quot;a&quot;, &quot;b&quot; (only values &quot;a&quot; and &quot;b&quot; have multiple copies)");
    stringHeader[3] = ReportHtmlFormatter.tooltipSpan("Overhead", "How much memory you will save if you get rid of all string duplicates, i.e. if each unique string has only one copy.");
    writer.beginTable(false, 0, stringHeader);
    writer.addTableRow(new String[] {formatter.formatCount(strings.total), formatter.formatCount(strings.unique), formatter.formatCount(strings.duplicateValues()), formatter.formatBytes(strings.overhead)});
    writer.endTable();
    // The duplicate-string analysis runs even below the 2% gate, because its chains are printed
    // further down in every case.
    AnalysisResult stringRefs = dump.analyze(ProblemKind.DUP_STRINGS, sizeFilter, formatter);
    HtmlReport stringReport;
    // The string problem text goes straight into the page when overhead reaches 2% and the text is
    // non-empty; it bypasses addReport, so it adds no note to easyFixes.
    if (percentCalc.percentOf(strings.overhead) >= 2.0 && !(stringReport = new DuplicateStringsProblem(dump, strings, stringRefs, formatter, threshold, settings).renderReport()).isEmpty()) {
        writer.append(stringReport.getContent());
    }
    if (!strings.duplicates.isEmpty()) {
      List dupList = new ArrayList<>();
      addTopDuplicates(strings.duplicates, dupList);
      HtmlReport dupReport = new HtmlReport();
      dupReport.beginTable(true, dupList.size(), new String[] {ReportHtmlFormatter.tooltipSpan("Overhead", "How much memory you will save if you get rid of all copies of the given string except one."), ReportHtmlFormatter.tooltipSpan("# char[]s", "Number of char[] arrays backing the copies of the given string. Usually the same as the number of String objects, but can be smaller if several String objects are backed by a single char[] array."), ReportHtmlFormatter.tooltipSpan("# objects", "How many separate String objects (duplicate copies) exist for the given string value"), "Value"});
      for (IndexedDecay dup : (List<IndexedDecay>) dupList) {
        // Each duplicate entry holds a record index that is resolved in the snapshot and described
        // through the dump's value formatter.
        String dupValue = dump.valueFormatter.describe(snapshot.getRecord(dup.index), formatter);
        // Cells follow the header: overhead bytes, number of backing char arrays, then number of
        // String objects.
        dupReport.addTableRow(new String[] {formatter.formatBytes(dup.initialValue), formatter.formatCount(dup.arrayCount), formatter.formatCount(dup.initialCount), dupValue});
        sections.addObjectRow(dup.initialValue, dupValue);
      }
      dupReport.endTable();
      // The threshold check runs only while the section isn't summarized; the bad-kind, boxed,
      // duplicate and humongous sections apply the same rule.
      if (!sections.isSummarized()) {
        sections.checkThreshold(strings.overhead);
      }
      writer.appendLine(ReportHtmlFormatter.collapsible("Top duplicate strings", dupReport.getContent()));
    }
    sections.writeText("Reference Chains for Duplicate Strings");
    writeReferenceChains(stringRefs);
    sections.writeDetails();
    ClusterStats collections = dump.collectionStats();
    String collectionOverhead = formatter.overheadLabel(collections.totalOverhead, 2.0);
    KindStat[] badCollections;
    // Class names are collected only when some collection kind passes the threshold; null gives
    // formatItemList no list to insert.
    List collectionClasses = (badCollections = collections.filterByMinOverhead(threshold)).length > 0 ? Arrays.asList(badCollections).stream().map(kindStat -> kindStat.classInfo.name).collect(Collectors.toList()) : null;
    sections.addSection("Bad Collections", collectionOverhead, "Memory is wasted by bad (underutilized or otherwise suboptimal) collections.", ReportTexts.formatItemList(ReportTexts.collectionText, collectionClasses), "Instances of", "#bad_collections", 2.0, ProblemLevel.REAL, MetricKind.OVHD);
    String[] collHeader = new String[3];
    collHeader[0] = ReportHtmlFormatter.tooltipSpan("Total collections", "Total number of collection objects in this dump. Only collections recognized by BeltaRex, such as HashMap, ArrayList etc, are considered.");
    collHeader[1] = ReportHtmlFormatter.tooltipSpan("Bad collections", "How many of the collections have problems. For example, empty, contain only one element, etc.");
    collHeader[2] = ReportHtmlFormatter.tooltipSpan("Overhead:", "How much memory you would save if you fixed problems with all bad collections.");
    writer.beginTable(false, 0, collHeader);
    writer.addTableRow(new String[] {formatter.formatCount(collections.objectCount), formatter.formatCount(collections.elementCount), formatter.formatBytes(collections.totalOverhead)});
    writer.endTable();
    int badCollectionsIndex;
    // The current writer length is saved so the collection report, which needs chains computed
    // later, can be inserted above the bad-collections table; -1 means overhead stayed under 2%
    // and no report is inserted.
    badCollectionsIndex = percentCalc.percentOf(collections.totalOverhead) >= 2.0 ? writer.length() : -1;
    if (badCollections.length > 0) {
      writer.appendLine(ReportHtmlFormatter.tooltipSpan("Top bad collections:", "How many collections of specific type (e.g. HashMap) with a specific problem (e.g. empty) are present in this dump, and how much waste each such combination causes."));
      String[] badCollHeader = new String[4];
      badCollHeader[0] = ReportHtmlFormatter.tooltipSpan("Overhead", "How much memory you will save if you fixed the given problem for the given collection type");
      badCollHeader[1] = ReportHtmlFormatter.tooltipSpan("Problem", "Problem types: empty: no elements; 1-elem: has only one element; small: has 2..4 elements; sparse: capacity much bigger than size; many nulls: list with >25% null elements.");
      badCollHeader[2] = ReportHtmlFormatter.tooltipSpan("# objects", "The number of collections of the given type with the given problem. A line like '10/50% HashMap' means 10 HashMaps have the given problem out of the total of 20 HashMaps in this dump.");
      badCollHeader[3] = "Type";
      writer.beginTable(true, 0, badCollHeader);
      for (KindStat kindStat : badCollections) {
        // The third cell comes from formatCount, such as "10 / 25%" for 10 of 40 collections of
        // that class.
        writer.addTableRow(new String[] {formatter.formatBytes(kindStat.overhead), kindStat.kind.toString(), formatCount(kindStat), formatter.classRef(kindStat.classInfo.name)});
        sections.addObjectRow(kindStat.overhead, kindStat.kind + " " + formatter.classRef(kindStat.classInfo.name));
      }
      writer.endTable();
    }
    if (!sections.isSummarized()) {
      sections.checkThreshold(collections.totalOverhead);
    }
    sections.writeText("Reference Chains for Bad Collections");
    AnalysisResult collectionRefs = dump.analyze(ProblemKind.BAD_COLLECTIONS, sizeFilter, formatter);
    writeReferenceChains(collectionRefs);
    HtmlReport collectionText;
    // Inserting at the saved offset places the report before everything written after that point
    // in this section.
    if (badCollectionsIndex >= 0 && !(collectionText = new BadCollectionsReport(dump, collections, collectionRefs, formatter, threshold, settings).renderReport()).isEmpty()) {
        writer.insert(badCollectionsIndex, collectionText.getContent());
    }
    sections.writeDetails();
    ClusterStats arrayStats;
    KindStat[] badArrays = (arrayStats = dump.objectArrayStats()).filterByMinOverhead(threshold);
    String arrayOverhead = formatter.overheadLabel(arrayStats.totalOverhead, 2.0);
    List arrayClasses = badArrays.length > 0 ? Arrays.asList(badArrays).stream().map(kindStat -> kindStat.classInfo.name).collect(Collectors.toList()) : null;
    sections.addSection("Bad Object Arrays", arrayOverhead, "Memory is wasted by bad (underutilized or otherwise suboptimal) object arrays.", ReportTexts.formatItemList("There are some object arrays, such as %s, with high overhead per element.<br>\nEach object array has a fixed-size internal, JVM-managed header, with most common<br>\nsize of 16 bytes in HotSpot JVM and 12 bytes in Android. Each array slot,<br>\nwhether it points to an object or is null, takes memory as well (4 bytes is most common).<br>\nThus an empty array (with all elements null) wastes all its memory. Consider creating such<br>\narrays lazily. When an array contains just one or two objects, you may in some situations<br>\nbe able to store these elements more economically, e.g. as data fields in the enclosing class,<br>\nor at least make sure you create the array with the correct (small) size. Otherwise, the<br>\nmemory used by the array internals vs its payload is disproportionally high. See the report<br>\nsection below for concrete findings.", arrayClasses), "", "#bad_object_arrays", 2.0, ProblemLevel.REAL, MetricKind.OVHD);
    String[] arrayHeader = new String[3];
    arrayHeader[0] = ReportHtmlFormatter.tooltipSpan("Total object arrays", "Total number of object arrays, such as String[] or File[], in this dump");
    arrayHeader[1] = ReportHtmlFormatter.tooltipSpan("Bad object arrays", "How many of the object arrays have problems. For example, length 0 or 1, all or most elements equal to null, etc.");
    arrayHeader[2] = ReportHtmlFormatter.tooltipSpan("Overhead:", "How much memory you would save if you fixed problems with all bad object arrays.");
    writer.beginTable(false, 0, arrayHeader);
    writer.addTableRow(new String[] {formatter.formatCount(arrayStats.objectCount), formatter.formatCount(arrayStats.elementCount), formatter.formatBytes(arrayStats.totalOverhead)});
    writer.endTable();
    AnalysisResult arrayRefs = dump.analyze(ProblemKind.BAD_OBJ_ARRAYS, sizeFilter, formatter);
    // The array-cache check runs only when bad object arrays waste at least 2% of the heap.
    if (percentCalc.percentOf(arrayStats.totalOverhead) >= 2.0) {
        addReport(new JettyHeaderCacheProblem(dump, arrayRefs, formatter, threshold, settings));
    }
    if (badArrays.length > 0) {
      writer.appendLine(ReportHtmlFormatter.tooltipSpan("Top bad object arrays:", "How many arrays of specific type (e.g. Object[]) with a specific problem (e.g. length 0) are present in this dump, and how much waste each combination causes."));
      String[] arrayBadHeader = new String[4];
      arrayBadHeader[0] = ReportHtmlFormatter.tooltipSpan("Overhead", "How much memory you will save if you fix the given problem for the given array type.");
      arrayBadHeader[1] = ReportHtmlFormatter.tooltipSpan("Problem", "empty: only null elements; 0-length: has length 0; 1-length: has length 1; 1-elem: has only one non-null element; sparse: contains too many nulls");
      arrayBadHeader[2] = ReportHtmlFormatter.tooltipSpan("# objects", "The number of arrays of the given type with the given problem. A line like '10/50% String[]' means 10 String[] arrays have the given problem out of the total of 20 String[] arrays in this dump.");
      arrayBadHeader[3] = "Type";
      writer.beginTable(true, 0, arrayBadHeader);
      for (KindStat kindStat : badArrays) {
        writer.addTableRow(new String[] {formatter.formatBytes(kindStat.overhead), kindStat.kind.toString(), formatCount(kindStat), formatter.classRef(kindStat.classInfo.name)});
        sections.addObjectRow(kindStat.overhead, kindStat.kind + " " + formatter.classRef(kindStat.classInfo.name) + " arrays");
      }
      writer.endTable();
    }
    if (!sections.isSummarized()) {
      sections.checkThreshold(arrayStats.totalOverhead);
    }
    sections.writeText("Reference Chains for Bad Object Arrays");
    writeReferenceChains(arrayRefs);
    sections.writeDetails();
    ClusterStats primArrayStats;
    KindStat[] badPrimArrays;
    badPrimArrays = (primArrayStats = dump.primitiveArrayStats()).filterByMinOverhead(threshold);
    String primOverhead = formatter.overheadLabel(primArrayStats.totalOverhead, 5.0);
    List primClasses = badPrimArrays.length > 0 ? Arrays.asList(badPrimArrays).stream().map(kindStat -> kindStat.classInfo.name).collect(Collectors.toList()) : null;
    sections.addSection("Bad Primitive Arrays", primOverhead, "Memory is wasted by primitive arrays with many zeroes and/or other problems.", ReportTexts.formatItemList("There are some primitive arrays, such as %s, with high overhead per element.<br>\nEach primitive array has a fixed-size internal, JVM-managed header, with most common<br>\nsize of 16 bytes in HotSpot JVM and 12 bytes in Android. Each array slot takes<br>\nmemory as well. Thus an empty array (with all elements equal to 0) wastes all its memory.<br>\nConsider creating such arrays lazily. Another common problem is underutilized buffers:<br>\narrays where less than a half of the capacity is ever used. See if such buffers can be<br>\nallocated with more appropriate capacity. When an array contains just one or two elements,<br>\nyou may in some situations be able to store these elements more economically, e.g. as<br>\ndata fields in the enclosing class, or at least make sure you create the array with the<br>\ncorrect (small) size. Otherwise, the memory used by the array internals vs its payload is<br>\ndisproportionally high. See the report section below for concrete findings.", primClasses), "", "#bad_primitive_arrays", 5.0, ProblemLevel.REAL, MetricKind.OVHD);
    String[] primHeader = new String[3];
    primHeader[0] = ReportHtmlFormatter.tooltipSpan("Total primitive arrays", "Total number of primitive arrays, such as int[], double[] or char[], in this dump.");
    primHeader[1] = ReportHtmlFormatter.tooltipSpan("Bad primitive arrays", "How many of the primitive arrays have problems, e.g. length 0 or 1, all elements equal to 0, etc.");
    primHeader[2] = ReportHtmlFormatter.tooltipSpan("Overhead", "How much memory you would save if you fixed problems with all bad primitive arrays.");
    writer.beginTable(false, 0, primHeader);
    writer.addTableRow(new String[] {formatter.formatCount(primArrayStats.objectCount), formatter.formatCount(primArrayStats.elementCount), formatter.formatBytes(primArrayStats.totalOverhead)});
    writer.endTable();
    AnalysisResult primRefs = dump.analyze(ProblemKind.BAD_PRIMITIVE_ARRAYS, sizeFilter, formatter);
    // Primitive-array checks need 5%; the list of pool-chunk checks is extended with the buffer
    // check and each entry goes through addReport.
    if (percentCalc.percentOf(primArrayStats.totalOverhead) >= 5.0) {
      List checks;
      (checks = NettyPoolChunkCheck.findPoolChunks(dump, primRefs, formatter, threshold, settings)).add(new SslEngineBufferCheck(dump, primRefs, formatter, threshold, settings));
      for (ReportBase check : (List<ReportBase>) checks) {
          addReport(check);
      }
    }
    if (badPrimArrays.length > 0) {
      writer.appendLine(ReportHtmlFormatter.tooltipSpan("Top bad primitive arrays:", "How many arrays of specific type (e.g. int[]) with a specific problem (e.g. length 1) are present in this dump, and how much waste each combination causes."));
      String[] primBadHeader = new String[4];
      primBadHeader[0] = ReportHtmlFormatter.tooltipSpan("Overhead", "How much memory you will save if you fix the given problem for the given array type.");
      primBadHeader[1] = ReportHtmlFormatter.tooltipSpan("Problem", "empty: contains only zeroes; 0-length: has length 0; 1-length: has length 1; trail-0s - 25% or more last elements are zeroes; sparse: too many zeroes; hi-bits-0s - too many elements don't utilize their high bits.");
      primBadHeader[2] = ReportHtmlFormatter.tooltipSpan("# objects", "The number of arrays of the given type with the given problem. A line like '10/50% long[]' means 10 long[] arrays have the given problem out of the total of 20 long[] arrays in this dump.");
      primBadHeader[3] = "Type";
      writer.beginTable(true, 0, primBadHeader);
      for (KindStat kindStat : badPrimArrays) {
        writer.addTableRow(new String[] {formatter.formatBytes(kindStat.overhead), kindStat.kind.toString(), formatCount(kindStat), formatter.classRef(kindStat.classInfo.name)});
        sections.addObjectRow(kindStat.overhead, kindStat.kind + " " + formatter.classRef(kindStat.classInfo.name) + " arrays");
      }
      writer.endTable();
    }
    if (!sections.isSummarized()) {
      sections.checkThreshold(primArrayStats.totalOverhead);
    }
    sections.writeText("Reference Chains for Bad Primitive Arrays");
    writeReferenceChains(primRefs);
    sections.writeDetails();
    writeBoxedNumbers();
    // The four duplicate categories share writeDuplicates; only the list variant passes a plain
    // header with no tooltip.
    writeDuplicates(dump.dupObjects, ProblemKind.DUP_OTHER_OBJECTS, "Duplicate Objects", "objects other than Strings.", ReportTexts.duplicateObjectText, "#duplicate_objects", ReportHtmlFormatter.tooltipSpan(new StringBuilder().append("Total objects of types").append("<br>\nwith duplicates").toString(), "If instances of class A and B have duplicates, this is the _total_ number of instances of A and B."), "objects");
    writeDuplicates(dump.dupPrimitiveArrays, ProblemKind.DUP_PRIMITIVE_ARRAYS, "Duplicate Primitive Arrays", "primitive arrays.", ReportTexts.duplicatePrimitiveArrayText, "#duplicate_primitive_arrays", ReportHtmlFormatter.tooltipSpan("Total primitive arrays", "The number of _all_ primitve arrays (byte[], int[], double[] etc.) in this dump."), "arrays");
    writeDuplicates(dump.dupObjectArrays, ProblemKind.DUP_OBJECT_ARRAYS, "Duplicate Object Arrays", "object arrays.", ReportTexts.duplicateObjectArrayText, "#duplicate_obj_arrays", ReportHtmlFormatter.tooltipSpan(new StringBuilder().append("Total object arrays").append("<br>\nof types with duplicates").toString(), "If arrays of type A[] and B[] have duplicates, this is the _total_ number of A[] and B[] arrays."), "arrays");
    writeDuplicates(dump.dupLists, ProblemKind.DUP_ARRAY_BASED_LISTS, "Duplicate Lists", "lists such as java.util.ArrayList", ReportTexts.duplicateListText, "#duplicate_lists", new StringBuilder().append("Total lists").append("<br>\nof types with duplicates").toString(), "lists");
    writeWeakHashMaps();
    writeDirectBuffers();
    // Must stay after the OOM step, since the humongous-OOM check depends on hasOomThread.
    writeHumongousObjects();
    writeHeapSizeConfiguration();
    writeLongChains();
    writeThreadsSection();
    writeSystemPropertiesSection();
    writeJvmFlagsSection();
    // Closes the outer details block once the last section has been written.
    writer.endDetails();
    writer.addBreak();
    writer.appendLine("<!---------------- Stack traces ---------------->");
    // Modals are emitted only now because stackTraceLink fills the map while chains are written;
    // each modal's id matches the button created alongside it.
    for (Map.Entry entry : (Set<Map.Entry>) stackTraces.entrySet()) {
      String traceId = (String) entry.getKey();
      GCRootPath path = (GCRootPath) entry.getValue();
      // Only paths whose primary root is an ObjectReference are registered by stackTraceLink, so
      // the cast holds for every entry.
      ObjectReference traceRef = (ObjectReference) path.getPrimaryRoot();
      String traceText = traceRef.describe(dump.snapshot, formatter);
      String traceThread = describeThread(path);
      String traceBody = traceThread + "<br>\n<br>\n" + traceText;
      writer.addModal(traceId, traceBody);
    }
    // Runs after every addReport call, so easyFixes is complete at this point.
    sections.writeIssues(aiInstructions.build(), easyFixes);
    // Writes the warning after all content so its insert at offset 0 puts it first.
    writeWarnings();
    writer.writePage(dump.snapshot.fileName, appInfo != null ? appInfo[1] : null, formatter);
    return writer.getContent();
  }

  /**
   * Progress comes straight from the dump, so it reflects analysis work rather than how far
   * rendering has got.
   */
  public final int getProgress() {
    return dump.currentProgress();
  }

  /**
   * Counts the collected notes, which are only complete once render has returned.
   */
  public final int reportCount() {
    return easyFixes.size();
  }

  /**
   * Writes one table row per GC-root path, stopping at the first path under config.threshold
   * unless it is the last one, then a summary row for the rest. Returns true when any listed root
   * has leak candidates. When sampleRest is set, not old-gen, and the listed roots cover under 95%
   * of config.overhead, it recurses once on a random sample of the remaining roots.
   */
  private boolean writeRootSection(List paths, boolean oldGenOnly, AnalysisConfig config, boolean sampleRest, HtmlReport out) {
    out.beginTable(true, 0, new String[0]);
    RetainerTreeBuilder treeBuilder = new RetainerTreeBuilder(dump, formatter, config, oldGenOnly);
    int shown = 0;
    long shownTotal = 0L;
    boolean leakFound = false;
    for (GCRootPath path : (List<GCRootPath>) paths) {
      long retained;
      // With sizes 50, 30, 5, 4 and threshold 10 it lists 50 and 30 and stops at 5; with sizes 50,
      // 5 the 5 is still listed because only one path remains, so no "1 more" row is needed.
      if ((retained = oldGenOnly ? path.getSizeAt(2) : path.getShallowSize()) < config.threshold && paths.size() - shown > 1) {
        break;
      }
      shown++;
      shownTotal += retained;
      String title = rootTitle(path);
      String row = formatter.formatBytes(retained) + " " + title;
      sections.addObjectRow(retained, title);
      ArrayList lines = new ArrayList<>();
      // Escaping is on only while the tree builder writes lines.
      formatter.setEscaping(true);
      boolean hasLeaks = treeBuilder.buildReport(path, lines);
      formatter.setEscaping(false);
      // Each leaking root adds its own note, and the section subtitle is set to the leak label.
      if (hasLeaks) {
        leakFound = true;
        String leakLabel = ReportHtmlFormatter.overheadSpan("Leak candidate(s) found", 0, false);
        row = new StringBuilder().append(row).append("<rc_tab2>").append(leakLabel).toString();
        sections.setSubtitle(leakLabel);
        sections.addNote(new StringBuilder().append("Found leak candidate(s) in ").append(title).toString());
      }
      HtmlReport details = new HtmlReport();
      // Paths grouping unreachable objects get no list of root objects.
      if (!(path instanceof CachedRootPath)) {
        writeRootObjects(path, details);
      }
      details.addOrderedList(lines);
      out.addTableRow(new String[] {formatter.numberedDetails(row, details.getContent(), hasLeaks)});
    }
    int remaining = paths.size() - shown;
    // The summary row sums the remaining paths with the same measure as the listed ones,
    // generation-2 size or shallow size.
    if (shown > 0 && remaining > 0) {
      long remainingTotal = 0L;
      for (int idx = shown; idx < paths.size(); idx++) {
        GCRootPath node = (GCRootPath) paths.get(idx);
        remainingTotal += oldGenOnly ? node.getSizeAt(2) : node.getShallowSize();
      }
      out.addTableRow(new String[] {new StringBuilder().append("... and ").append(remaining).append(" more GC roots together retaining ").append(formatter.formatBytes(remainingTotal)).toString()});
    }
    out.endTable();
    // With config.overhead of 1,000,000,000 the sample is written when the listed roots total
    // under 950,000,000.
    if (sampleRest && !oldGenOnly && shownTotal < config.overhead * 95L / 100L) {
      out.addBreak();
      out.appendLine(new StringBuilder().append("Random sample of the remaining ").append(remaining).append(" GC roots").toString());
      // Keeps at most 40 of the remaining roots, one per slot
      GCRootPath[] samples = new GCRootPath[40];
      for (int idx = shown; idx < paths.size(); idx++) {
        if (Sampler.sampleWithin(idx, 40)) {
          // Two sampled indices with the same remainder share a slot, so a later one such as 45
          // replaces 5.
          samples[idx % 40] = (GCRootPath) paths.get(idx);
        }
      }
      ArrayList<GCRootPath> sampled = new ArrayList<>();
      // Empty slots are dropped so only sampled roots reach the recursive call.
      for (int idx = 0; idx < 40; idx++) {
        GCRootPath sample;
        if ((sample = samples[idx]) != null) {
          sampled.add(sample);
        }
      }
      // Largest shallow size first; Long.signum turns the long difference into an int without
      // truncation.
      Collections.sort(sampled, (first, second) -> Long.signum(second.getShallowSize() - first.getShallowSize()));
      // A zero threshold lists every sampled root, and sampleRest false stops the recursion after
      // this one level; the leak result is discarded.
      writeRootSection(sampled, false, new AnalysisConfig(config.overhead, 0L), false, out);
    }
    return leakFound;
  }

  /**
   * Resolves each root of the path, keeps distinct heap records, and appends either one
   * collapsible root or a table of up to 79 roots labelled with the first record's class.
   */
  private void writeRootObjects(GCRootPath path, HtmlReport out) {
    List roots = path.getRoots();
    List<HeapRecord> records = new ArrayList<>();
    IntSet seen = new IntOpenHashSet(4);
    int rootCount = 0;
    for (Reference ref : (List<Reference>) roots) {
      ReferenceValue value;
      if ((value = ref.resolve(dump.snapshot)) != null) {
        if (value instanceof HeapRecord) {
          // flagIndex serves as the record's identity, so roots that resolve to the same record
          // are listed once.
          int objectId = ((HeapRecord) value).flagIndex;
          if (seen.contains(objectId)) {
            continue;
          }
          seen.add(objectId);
          // rootCount counts every distinct record, but the pre-increment keeps at most 79 in the
          // list, because the 80th raises it to 80.
          if (++rootCount < 80) {
            records.add((HeapRecord) value);
          }
        }
      }
    }
    if (!records.isEmpty()) {
      // A single root is shown as a collapsible entry titled with the record's own format.
      if (records.size() == 1) {
        HeapRecord record = records.get(0);
        out.append(new StringBuilder().append("<br>\n").append(ReportHtmlFormatter.collapsible(new StringBuilder().append("Root object ").append(record.format(formatter, true)).toString(), dump.valueFormatter.describe(record, formatter))).toString());
        return;
      }
      // The type label comes from the first record only.
      String className = records.get(0).getClassInfo().name;
      HtmlReport rootTable = new HtmlReport();
      List rows = records.stream().map(record -> new String[] {dump.valueFormatter.describe(record, formatter)}).collect(Collectors.toCollection(ArrayList::new));
      // With 100 distinct roots the table holds 79 rows plus "... and 21 more roots".
      if (rootCount > records.size()) {
        int more = rootCount - records.size();
        rows.add(new String[] {new StringBuilder().append("... and ").append(more).append(" more roots").toString()});
      }
      rootTable.addTable(rows, false);
      out.append(new StringBuilder().append("<br>\n").append(ReportHtmlFormatter.collapsible(rootCount + " root objects of type " + formatter.classRef(className), rootTable.getContent())).toString());
    }
  }

  /**
   * Both garbage tables share this header, so their rows must supply cells in this order.
   */
  private void beginGarbageTable(int rowCount) {
    writer.beginTable(true, rowCount, new String[] {"#instances<br>\ngarbage", "Shallow size garbage", "#instances<br>\nlive", "Shallow size live", "Class name"});
  }

  /**
   * The percentage is truncated toward zero: 10 of 40 gives "10 / 25%", and 1 of 3 gives 33%.
   */
  private String formatCount(KindStat kindStat) {
    int total = kindStat.classInfo.getStats().count;
    int percent = (int) (kindStat.objCount * 100.0 / total);
    return formatter.formatCount(kindStat.objCount) + " / " + percent + "%";
  }

  /**
   * Boxed-number section: totals, a check gated at 2% waste, a table of types whose waste reaches
   * the threshold, then reference chains.
   */
  private void writeBoxedNumbers() {
    BoxedNumStats boxed = dump.boxedNumStats();
    String boxedOverhead = formatter.overheadLabel(boxed.totalWaste, 2.0);
    sections.addSection("Boxed Numbers", boxedOverhead, "High percentage of memory is used by boxed number objects", ReportTexts.formatBoxedNumbers(boxed), "Instances of", "#boxed_numbers", 2.0, ProblemLevel.REAL, MetricKind.OVHD);
    String[] boxedHeader = new String[2];
    boxedHeader[0] = ReportHtmlFormatter.tooltipSpan("Total boxed objects", "How many boxed number objects, e.g. java.lang.Integer, java.lang.Double etc., are present in this dump.");
    boxedHeader[1] = ReportHtmlFormatter.tooltipSpan("Overhead", "How much memory you would save if you replace each boxed number object with the respective primitive value.");
    writer.beginTable(false, 0, boxedHeader);
    writer.addTableRow(new String[] {formatter.formatCount(boxed.totalCount), formatter.formatBytes(boxed.totalWaste)});
    writer.endTable();
    AnalysisResult boxedRefs = dump.analyze(ProblemKind.BOXED_NUMBERS, sizeFilter, formatter);
    if (percentCalc.percentOf(boxed.totalWaste) >= 2.0) {
      addReport(new BoxedNumbersReport(dump, boxedRefs, formatter, threshold, settings));
    }
    // A first pass decides whether any type qualifies, so the caption and table are written only
    // when they will hold rows.
    boolean hasTopTypes = false;
    for (HeapObject obj : (List<HeapObject>) boxed.entries) {
      if (obj.wastedBytes >= threshold) {
        hasTopTypes = true;
        break;
      }
    }
    if (hasTopTypes) {
      writer.appendLine("Top boxed number objects:");
      String[] topHeader = new String[4];
      topHeader[0] = ReportHtmlFormatter.tooltipSpan("Overhead", "How much memory you will save if you get rid of all boxed numbers of the given type, replacing them with the respective primitive values.");
      topHeader[1] = ReportHtmlFormatter.tooltipSpan("Size", "How much memory all the objects of the given boxed type take.");
      topHeader[2] = ReportHtmlFormatter.tooltipSpan("# objects", "Number of objects of the given boxed type.");
      topHeader[3] = "Type";
      writer.beginTable(true, 0, topHeader);
      for (HeapObject obj : (List<HeapObject>) boxed.entries) {
        if (obj.wastedBytes >= threshold) {
          writer.addTableRow(new String[] {formatter.formatBytes(obj.wastedBytes), formatter.formatBytes(obj.shallowSize), formatter.formatCount(obj.count), formatter.classRef(obj.classInfo.name)});
          sections.addObjectRow(obj.wastedBytes, formatter.classRef(obj.classInfo.name));
        }
      }
      writer.endTable();
    }
    if (!sections.isSummarized()) {
      sections.checkThreshold(boxed.totalWaste);
    }
    sections.writeText("Reference Chains for Boxed Numbers");
    writeReferenceChains(boxedRefs);
    sections.writeDetails();
  }

  /**
   * Writes one duplicate category: summary table, types table, top duplicates and chains. A null
   * summary produces only the section header with zero overhead and no class list.
   */
  private void writeDuplicates(ClusterSummary summary, ProblemKind kind, String title, String what, String helpText, String anchor, String totalHeader, String itemName) {
    long overhead = summary != null ? summary.overhead : 0L;
    String overheadText = formatter.overheadLabel(overhead, 2.0);
    // Type names feed the help text's item list; null when there is no summary.
    List classes = summary != null ? ((List<Allocation>) summary.classes).stream().map(stats -> stats.type.name).collect(Collectors.toList()) : null;
    sections.addSection(title, overheadText, new StringBuilder().append("Memory is wasted by duplicate ").append(what).toString(), ReportTexts.formatItemList(helpText, classes), "Copies of", anchor, 2.0, ProblemLevel.REAL, MetricKind.OVHD);
    if (summary == null) {
      return;
    }
    String[] summaryHeader = new String[4];
    summaryHeader[0] = totalHeader;
    summaryHeader[1] = ReportHtmlFormatter.tooltipSpan(new StringBuilder().append("Unique ").append(itemName).toString(), "Number of unique objects of the given type(s). For example, when there are 5 objects with values a, b, c, a, b, there are 3 unique objects (a, b, c).");
    summaryHeader[2] = ReportHtmlFormatter.tooltipSpan("Duplicate values", "Number of unique objects with _more than one copy_ in this dump. E.g. 2 for objects a, b, c, d, a, b (only a and b have multiple copies).");
    summaryHeader[3] = ReportHtmlFormatter.tooltipSpan("Overhead", "How much memory you will save if you get rid of all the duplicates, i.e. if each unique object has only one copy.");
    writer.beginTable(false, 0, summaryHeader);
    writer.addTableRow(new String[] {formatter.formatCount(summary.total), formatter.formatCount(summary.unique), formatter.formatCount(summary.duplicateValues()), formatter.formatBytes(summary.overhead)});
    writer.endTable();
    writeDuplicateTypes(summary.classes);
    if (!summary.duplicates.isEmpty()) {
      List dupList = new ArrayList<>();
      addTopDuplicates(summary.duplicates, dupList);
      HtmlReport dupReport = new HtmlReport();
      String[] dupHeader = new String[3];
      dupHeader[0] = ReportHtmlFormatter.tooltipSpan("Overhead", "How much memory you will save if you get rid of all duplicates of the object with the given value.");
      dupHeader[1] = ReportHtmlFormatter.tooltipSpan("# objects", "The number of objects with the given value in this dump.");
      dupHeader[2] = "Value";
      dupReport.beginTable(true, dupList.size(), dupHeader);
      for (DecayCounter dup : (List<DecayCounter>) dupList) {
        String dupValue = dump.valueFormatter.describe(dump.snapshot.getRecord(dup.index), formatter);
        dupReport.addTableRow(new String[] {formatter.formatBytes(dup.initialValue), formatter.formatCount(dup.initialCount), dupValue});
        // The label uses itemName, such as "arrays with value ...", for the section's summary
        // rows.
        sections.addObjectRow(dup.initialValue, itemName + " with value " + dupValue);
      }
      dupReport.endTable();
      writer.appendLine(ReportHtmlFormatter.collapsible(new StringBuilder().append("Top duplicate ").append(itemName).toString(), dupReport.getContent()));
    }
    if (!sections.isSummarized()) {
      sections.checkThreshold(summary.overhead);
    }
    sections.writeText(new StringBuilder().append("Reference Chains for ").append(title).toString());
    writeReferenceChains(dump.analyze(kind, sizeFilter, formatter));
    sections.writeDetails();
  }

  /**
   * The stats array holds, in header order, bad map count, bad pair count and overhead bytes; zero
   * overhead leaves the section with its header only.
   */
  private void writeWeakHashMaps() {
    long[] mapStats = dump.weakHashMapStats();
    String sizeText = formatter.overheadLabelNamed(mapStats[2], 2.0, "Size");
    sections.addSection("WeakHashMaps with hard references from values to keys", sizeText, "Many WeakHashMaps with hard references from values to keys", "There are <cd>WeakHashMap</cd>s where value objects have hard references to the key objects.<br>\nA <cd>WeakHashMap</cd> with such contents is a mistake, since such key-value pairs can never<br>\nbe removed from the map by the GC, even when there are no references to the respective keys<br>\nfrom anywhere else. In other words, such a <cd>WeakHashMap</cd> is, in effect, no different<br>\nthan an ordinary <cd>HashMap</cd>, but takes much more space. See the report section below<br>\nfor concrete findings.", "Instances of", "#bad_weak_hashmaps", 2.0, ProblemLevel.REAL, MetricKind.SIZE);
    if (mapStats[2] == 0L) {
      return;
    }
    writer.beginTable(false, 0, new String[] {"# of bad WeakHashMaps", "# of bad key-value pairs", "Total overhead"});
    writer.addTableRow(new String[] {formatter.formatCount(mapStats[0]), formatter.formatCount(mapStats[1]), formatter.formatBytes(mapStats[2])});
    writer.endTable();
    sections.addObjectRow(mapStats[2], "of WeakHashMaps with hard references from values to keys");
    sections.writeText("Reference Chains for bad WeakHashMaps");
    writeReferenceChains(dump.analyze(ProblemKind.BAD_WEAK_HM, sizeFilter, formatter));
    sections.writeDetails();
  }

  /**
   * The stats array holds total capacity, total size and object count; capacity drives the label
   * and the 10% gate, while size goes to the threshold check.
   */
  private void writeDirectBuffers() {
    long[] bufferStats;
    long capacity = (bufferStats = dump.directBufferStats())[0];
    String sizeText = formatter.overheadLabelNamed(capacity, 10.0, "Size");
    sections.addSection("Off-heap memory used by java.nio.DirectByteBuffers", sizeText, "High amount of off-heap memory allocated via java.nio.DirectByteBuffer objects.", ReportTexts.offHeapText, "Instances of", "#direct_byte_buffers", 10.0, ProblemLevel.WARNING, MetricKind.SIZE);
    // Flags the case where buffer capacity exceeds the total heap bytes.
    if (capacity > dump.totalBytes()) {
      writer.appendLine("This app allocated more off-heap (native) memory than its used Java heap size");
    }
    writer.beginTable(false, 0, new String[] {"# objects", "Total capacity", "Total size"});
    writer.addTableRow(new String[] {formatter.formatCount(bufferStats[2]), formatter.formatBytes(bufferStats[0]), formatter.formatBytes(bufferStats[1])});
    writer.endTable();
    // Unlike the other sections, the threshold check here runs whether or not the section is
    // summarized.
    sections.checkThreshold(bufferStats[1]);
    AnalysisResult bufferRefs = dump.analyze(ProblemKind.DIRECT_BBS, sizeFilter, formatter);
    if (percentCalc.percentOf(capacity) >= 10.0) {
      addReport(new DirectBufferReport(dump, formatter, threshold, settings));
      addReport(new DirectBufferProblem(dump, bufferRefs, formatter, threshold, settings));
      addReport(new DirectBufferCheck(dump, bufferRefs, formatter, threshold, settings));
    }
    sections.writeText("Reference Chains for java.nio.DirectByteBuffers");
    writeReferenceChains(bufferRefs);
    sections.writeDetails();
  }

  private void writeHumongousObjects() {
    int halfRegion;
    // Half the region size is shown in whole MB from 1 MB up, else in KB, truncated: a 4 MB region
    // gives "2MB", a 1 MB region "512KB", a 3 MB region "1MB".
    String regionText = (halfRegion = vmInfo.regionSize / 2) >= 1048576 ? halfRegion / 1048576 + "MB" : halfRegion / 1024 + "KB";
    TopClassStats humongous = dump.topClassStats();
    String overheadText = formatter.overheadLabel(humongous.topOverhead, 2.0);
    sections.addSection(new StringBuilder().append("Humongous (bigger than ").append(regionText).append(") objects").toString(), overheadText, "Some potentially humongous objects are found", ReportTexts.formatHumongous(humongous), "Instances of", "#humongous_objs", 2.0, ProblemLevel.POTENTIAL, MetricKind.OVHD);
    // When the GC is known with confidence the note explains the numbers as a what-if; otherwise
    // the known description or an unknown-GC note is printed with the extra-overhead explanation.
    if (vmInfo.isGcConfident()) {
      GcType gcType = vmInfo.gcType;
      writer.appendLine(new StringBuilder().append("NOTE: the JVM that ran this app used the ").append(gcType).append(" garbage collector.").toString());
      writer.appendLine("This GC does not have a problem with Humongous objects.");
      writer.appendLine("Thus, consider the numbers below a \"what if\" analysis in case you switched");
      writer.appendLine("to use the G1 or Shenandoah garbage collector.");
    } else {
      String gcDescription;
      if ((gcDescription = vmInfo.gcDescription()) != null) {
        writer.appendLine(new StringBuilder().append("The JVM that ran this app ").append(gcDescription).toString());
      } else {
        writer.appendLine("We don't know what GC type the JVM that ran this app used.");
        writer.appendLine("The analysis below is relevant if it used the G1 or Shenandoah GC.");
      }
      writer.addBreak();
      writer.appendLine("Note that the overhead (wasted memory) below is IN ADDITION to the Used Memory");
      writer.appendLine("which we give throughout this report. That is, Humongous objects use more memory");
      writer.appendLine(new StringBuilder().append("than their useful workload requires. For more information, see ").append(ReportHtmlFormatter.externalLink("http://www.heap-analyzer.example/documentation/#humongous_objs", "our documentation", true)).toString());
    }
    String[] humongousHeader = new String[3];
    humongousHeader[0] = ReportHtmlFormatter.tooltipSpan("Total humongous objects", "How many humongous objects are present in this dump.");
    humongousHeader[1] = ReportHtmlFormatter.tooltipSpan("Total size", "How much memory is used by all humongous objects.");
    humongousHeader[2] = ReportHtmlFormatter.tooltipSpan("Total overhead", "How much memory is wasted in underutilized humongous heap regions.");
    writer.beginTable(false, 0, humongousHeader);
    writer.addTableRow(new String[] {formatter.formatCount(humongous.topCount), formatter.formatBytes(humongous.topBytes), formatter.formatBytes(humongous.topOverhead)});
    writer.endTable();
    AnalysisResult humongousRefs = dump.analyze(ProblemKind.HUMONGOUS_OBJS, sizeFilter, formatter);
    boolean hasTopTypes = false;
    // A first pass over the top entries decides whether the caption, table and array check are
    // written.
    for (HeapObject obj : (List<HeapObject>) humongous.topEntries) {
      if (obj.humongousSize >= threshold) {
        hasTopTypes = true;
        break;
      }
    }
    if (hasTopTypes) {
      writer.appendLine("Top potentially humongous objects:");
      String[] topHeader = new String[4];
      topHeader[0] = ReportHtmlFormatter.tooltipSpan("Humongous obj overhead", "How much memory is wasted by all the humongous objects of the given type.");
      topHeader[1] = ReportHtmlFormatter.tooltipSpan("Humongous obj size", "How much memory all the humongous objects of the given type take.");
      topHeader[2] = ReportHtmlFormatter.tooltipSpan("# humongous objects", "Number of humongous objects of the given type.");
      topHeader[3] = "Type";
      writer.beginTable(true, 0, topHeader);
      for (HeapObject obj : (List<HeapObject>) humongous.topEntries) {
        if (obj.humongousSize >= threshold) {
          writer.addTableRow(new String[] {formatter.formatBytes(obj.humongousOverhead), formatter.formatBytes(obj.humongousSize), formatter.formatCount(obj.humongousCount), formatter.classRef(obj.classInfo.name)});
          sections.addObjectRow(obj.humongousOverhead, formatter.classRef(obj.classInfo.name));
        }
      }
      writer.endTable();
      // The array check runs only when at least one type reaches the threshold.
      addReport(new HumongousArrayCheck(dump, humongousRefs, formatter, threshold, settings));
    }
    if (!sections.isSummarized()) {
      sections.checkThreshold(humongous.topBytes);
    }
    // The OOM variant also needs an OOM thread, which render records before this method runs.
    if (hasTopTypes && hasOomThread) {
      addReport(new HumongousOomProblem(dump, formatter, threshold, settings));
    }
    sections.writeText("Reference Chains for humongous objects");
    writeReferenceChains(humongousRefs);
    sections.writeDetails();
  }

  /**
   * Renders a check and ignores it when its text is empty; otherwise the full text goes into the
   * page only in paid mode, and a short note with a link to the current section is always
   * collected.
   */
  private void addReport(ReportBase report) {
    HtmlReport content;
    if (!(content = report.renderReport()).isEmpty()) {
      if (report.paidMode) {
        writer.appendLine(content.getContent());
      }
      // The link points to whatever section is open, so this must be called while the related
      // section is open.
      easyFixes.add(report.renderWithNote(sections.linkToDetails()).getContent());
    }
  }

  /**
   * Cells follow the header: overhead bytes, total objects from size, then unique objects from
   * count.
   */
  private void writeDuplicateTypes(List classes) {
    writer.appendLine("Types of duplicate objects:");
    String[] typeHeader = new String[4];
    typeHeader[0] = ReportHtmlFormatter.tooltipSpan("Overhead", "How much memory you will save if you get rid of all duplicates of the given object type.");
    typeHeader[1] = ReportHtmlFormatter.tooltipSpan("# objects", "Total number of objects of the given type.");
    typeHeader[2] = ReportHtmlFormatter.tooltipSpan("Unique objects", "Number of unique objects of the given type. For example, when there are 5 objects with values a, b, c, a, b, there are 3 unique objects (a, b, c).");
    typeHeader[3] = "Class name";
    writer.beginTable(true, 0, typeHeader);
    for (Allocation stats : (List<Allocation>) classes) {
      writer.addTableRow(new String[] {formatter.formatBytes(stats.bytes), formatter.formatCount(stats.size), formatter.formatCount(stats.count), formatter.classRef(stats.type.name)});
    }
    writer.endTable();
    writer.addBreak();
  }

  /**
   * Chains written to the main page go through the same routine as the per-class chains buffered
   * elsewhere.
   */
  private void writeReferenceChains(AnalysisResult result) {
    writeReferenceChainsTo(result, writer);
  }

  /**
   * Writes field-level entries under "Expensive data fields" and chain entries under "Full
   * reference chains", each a table of collapsible rows. Escaping is switched on at entry and back
   * off on both exits.
   */
  private void writeReferenceChainsTo(AnalysisResult result, HtmlReport out) {
    formatter.setEscaping(true);
    List fields;
    if (!(fields = result.secondaryEntries).isEmpty()) {
      HtmlReport fieldReport;
      (fieldReport = new HtmlReport()).addBreak();
      fieldReport.beginTable(true, fields.size(), new String[0]);
      for (Report chain : (List<Report>) fields) {
        fieldReport.addTableRow(new String[] {ReportHtmlFormatter.collapsibleList(chain.title, chain.details)});
        fieldReport.addCollapsibleRow(chain.root.describeChain(dump.snapshot, formatter), null, false);
      }
      fieldReport.endTable();
      out.appendLine(formatter.collapsibleSection("Expensive data fields", fieldReport.getContent()));
    }
    List chains;
    // With no chain entries the method returns early, but only after resetting escaping.
    if ((chains = result.primaryEntries).isEmpty()) {
      formatter.setEscaping(false);
      return;
    }
    HtmlReport chainReport;
    (chainReport = new HtmlReport()).addBreak();
    chainReport.beginTable(true, chains.size(), new String[0]);
    for (Report chain : (List<Report>) chains) {
      String extra;
      boolean hasLiveStarts;
      // A chain with a trace gets a nested list of where its objects may start live; otherwise it
      // gets a stack-trace button for its own root.
      if (chain.trace != null) {
        extra = describeLiveStarts(chain);
        hasLiveStarts = true;
      } else {
        extra = stackTraceLink(chain.root.getRoot());
        hasLiveStarts = false;
      }
      chainReport.addTableRow(new String[] {ReportHtmlFormatter.collapsibleList(chain.title, chain.details)});
      chainReport.addCollapsibleRow(chain.root.describeChain(dump.snapshot, formatter), extra, hasLiveStarts);
    }
    chainReport.endTable();
    out.appendLine(formatter.collapsibleSection("Full reference chains", chainReport.getContent()));
    formatter.setEscaping(false);
  }

  /**
   * Builds a nested table of the chains through which objects may start live, each with its own
   * stack-trace button.
   */
  private String describeLiveStarts(Report chain) {
    HtmlReport report;
    (report = new HtmlReport()).addBreak();
    report.addSpaces(2);
    report.appendLine("All or some objects may start live as:");
    report.beginTable(true, 0, new String[0]);
    for (Report start : (List<Report>) chain.trace) {
      report.addTableRow(new String[] {ReportHtmlFormatter.collapsibleList(start.title, start.details)});
      String link = stackTraceLink(start.root.getRoot());
      report.addCollapsibleRow(start.root.describeChain(dump.snapshot, formatter), link, false);
    }
    report.endTable();
    return report.getContent();
  }

  /**
   * The link is computed before the garbage check, so a stack trace may be registered even for the
   * garbage title that doesn't show it.
   */
  private String rootTitle(GCRootPath path) {
    String link = stackTraceLink(path);
    if (path instanceof CachedRootPath) {
      return "Unreachable (garbage) objects";
    }
    return new StringBuilder().append("Object tree for GC root(s) ").append(path.describe(dump.snapshot, formatter)).append(link).toString();
  }

  /**
   * Registers the path under a new trace id and returns a button with a frame tooltip; returns an
   * empty string when the primary root isn't an ObjectReference or has no frame.
   */
  private String stackTraceLink(GCRootPath path) {
    Reference root;
    if ((root = path.getPrimaryRoot()) != null && root instanceof ObjectReference) {
      ObjectReference frameRef;
      int threadSerial = (frameRef = (ObjectReference) root).threadSerial;
      int frameIndex;
      // A negative frame index means the root has no stack frame, so no button is made.
      if ((frameIndex = frameRef.frameIndex) < 0) {
        return "";
      }
      // Thread 7, frame 3 and path hash h give "strace_7_3_h"; a second path with the same id
      // overwrites the first in the map.
      String traceId = new StringBuilder().append("strace_").append(threadSerial).append("_").append(frameIndex).append("_").append(path.hashCode()).toString();
      stackTraces.put(traceId, path);
      // The button shows the 1-based frame number and the frame text as tooltip.
      return new StringBuilder().append(" ").append(ReportHtmlFormatter.tooltipSpan(ReportHtmlFormatter.stackTraceButton(traceId, frameIndex + 1), frameRef.frameText(dump.snapshot))).toString();
    }
    return "";
  }

  /**
   * Estimates savings from narrow pointers and picks one of three texts: a JVM named with the
   * checked marker, ZGC, or a heap limit above 32 GB.
   */
  private void writeHeapSizeConfiguration() {
    Map props = dump.loadSystemProperties();
    String vmName = props != null ? (String) props.get("java.vm.name") : null;
    // The VM name is matched case-insensitively as a substring.
    boolean isZing = vmName != null ? vmName.toLowerCase().contains("zing") : false;
    boolean isZgc = vmInfo.gcType == GcType.ZGC;
    long usedSize = dump.totalBytes();
    long compressedSize;
    long savings;
    // 34359738368 bytes = 32 GB, the limit for narrow (4-byte) pointers
    if ((compressedSize = dump.compressedOopsSize) > 0L && compressedSize < 34359738368L) {
      long headroom;
      // The headroom cut-off is a tenth of 32 GB, 3,435,973,836 bytes; a compressed size of 30 GB
      // leaves 2 GB of headroom and takes the marker value.
      if ((headroom = 34359738368L - compressedSize) < 3435973836L) {
        // Savings of 1 marks a working set too close to the 32 GB limit
        savings = 1L;
      } else {
        // With 40 GB used and 28 GB compressed the headroom is 4 GB, so savings are 12 GB.
        savings = usedSize - compressedSize;
      }
    } else {
      // No savings when the compressed estimate is zero or at least 32 GB.
      savings = 0L;
    }
    String problemText = isZing ? "Zing JVM uses more memory than HotSpot would have used"
        : isZgc ? "ZGC requires more memory than G1 and other garbage collectors"
        : "The JVM uses more memory than needed due to heap size misconfiguration";
    String helpText = isZing
        ? "This dump was generated by the Zing JVM.<br>\nThis JVM always uses wide (8-byte) pointers (references between objects on the heap),<br>\nwhereas the HotSpot JVM implements an optimization that allows it to use narrow (4-byte)<br>\npointers when the max heap size (<cd>-Xmx</cd>) is smaller than 32G. Thus, if a set of objects<br>\ntakes <cd>N</cd> bytes in the HotSpot JVM with heap smaller than 32GB, an exactly the same<br>\nset of objects would require <cd>~1.5*N</cd> bytes in Zing JVM heap. Therefore if you don't have<br>\na compelling reason, such as much shorter GC pauses, to run your app on Zing JVM, you<br>\nmay be able to save memory by switching to the HotSpot JVM. See the report section below<br>\nfor concrete findings."
        : isZgc
        ? "This dump was generated by the JVM that used ZGC.<br>\nZGC forces the JVM to always use wide (8-byte) pointers (references between objects on the heap),<br>\nwhereas with the G1 and Shenandoah collectors, the JVM implements an optimization that allows<br>\nit to use narrow (4-byte) pointers when the max heap size (<cd>-Xmx</cd>) is smaller than 32G.<br>\nThus, if a set of objects takes <cd>N</cd> bytes with heap smaller than 32GB and G1 GC,<br>\nexactly the same set of objects would require <cd>~1.5*N</cd> bytes if ZGC is used. Therefore,<br>\nif you don't have a really compelling reason, such as much shorter GC pauses, to use ZGC, you<br>\nmay be able to save memory by switching to the G1 GC. See the report section below<br>\nfor concrete findings."
        : ReportTexts.compressedOopsText;
    String savingsText = formatter.overheadLabel(savings, 10.0);
    sections.addSection("Heap Size Configuration", savingsText, problemText, helpText, "Bigger than needed memory footprint", "#heap_size_configuration", 10.0, ProblemLevel.POTENTIAL, MetricKind.OVHD);
    // Positive savings print the estimate; the marker value 1 adds the note that the new size is
    // too close to 32 GB.
    if (savings > 0L) {
      writeHeapSavings(usedSize, compressedSize, isZing, isZgc);
      if (savings == 1L) {
        String advice = isZing ? "Thus switching to HotSpot JVM may or may not help you."
            : isZgc ? "Thus switching to G1 GC or another garbage collector may or may not help you."
            : "Thus reducing -Xmx may or may not help you.";
        writer.appendLine("However, the new working set size will be too close to the 32G threshold.");
        writer.appendLine(advice);
      }
    } else {
      String verdict = isZing ? "We estimate that running Zing JVM is fine"
          : isZgc ? "We estimate that using ZGC is fine"
          : "We estimate that the maximum heap size (-Xmx) is configured properly";
      writer.appendLine(verdict + " for your current working set = " + formatter.formatSize(usedSize));
    }
    String reason = isZing ? "due to using Zing JVM instead of HotSpot"
        : isZgc ? "due to using ZGC instead of G1 or another garbage collector"
        : "due to likely misconfigured max heap size (-Xmx)";
    // The savings row is added even when savings are zero.
    sections.addObjectRow(savings, reason);
    sections.writeDetails();
  }

  /**
   * The first two branches append without a line end, so the size continues on the same line as
   * "instead of the current".
   */
  private void writeHeapSavings(long currentSize, long compressedSize, boolean isZing, boolean isZgc) {
    if (isZing) {
      writer.appendLine("You are running the Zing JVM, that uses fixed-size 8-byte pointers internally.");
      writer.appendLine("We estimate that as a result your memory consumption is too high.");
      writer.appendLine("If you switch to HotSpot JVM and set maximum heap size (-Xmx) below 32G,");
      writer.append(new StringBuilder().append("your working set will use ").append(formatter.formatSize(compressedSize)).append(" ").toString());
    } else if (isZgc) {
      writer.appendLine("You are using ZGC garbage collector, that uses fixed-size 8-byte pointers internally.");
      writer.appendLine("We estimate that as a result your memory consumption is too high.");
      writer.appendLine("If you switch to G1 or another GC and set maximum heap size (-Xmx) below 32G,");
      writer.append(new StringBuilder().append("your working set will use ").append(formatter.formatSize(compressedSize)).append(" ").toString());
    } else {
      writer.appendLine("We estimate that the maximum heap size (-Xmx) might be set too high (above 32G).");
      writer.appendLine(new StringBuilder().append("If you set it below 32G, your working set will use ").append(formatter.formatSize(compressedSize)).toString());
    }
    writer.appendLine(new StringBuilder().append("instead of the current ").append(formatter.formatSize(currentSize)).toString());
    // 40 GB current and 28 GB compressed print savings of 12 GB.
    writer.appendLine(new StringBuilder().append("Memory savings will be ").append(formatter.formatBytes(currentSize - compressedSize)).toString());
  }

  private void writeLongChains() {
    AnalysisResult longChains;
    // A zero threshold lets every chain the analysis finds count; the status reflects whether any
    // chain entries came back.
    boolean empty = (longChains = dump.analyze(ProblemKind.LONG_REF_CHAIN, new AnalysisConfig(sizeFilter.overhead, 0L), formatter)).primaryEntries.isEmpty();
    String status = ReportHtmlFormatter.overheadSpan(empty ? "not found" : "found", empty ? 2 : 0, false);
    String title = "Very Long (Over 1000 Elements) Reference Chains";
    sections.addSimpleSection(title, status, title, "There are some very long reference chains in memory, that is, objects pointing<br>\nto each other as in linked lists. Such chains may slow down the app and/or the GC,<br>\nand are generally not the most economic way to store data. See the report section<br>\nbelow for concrete findings.", "#very_long_reference_chains", ProblemLevel.WARNING);
    // The note and count come from the dump's chain count, separately from the analysis result
    // used for the status.
    if (dump.longChainCount > 0) {
      String found = new StringBuilder().append("Found ").append(dump.longChainCount).append(" long reference chain(s)").toString();
      sections.addNote(found);
      writer.appendLine(found);
      writer.addBreak();
    }
    if (!empty) {
      writeReferenceChains(longChains);
    }
    sections.writeDetails();
  }

  private void writeThreadsSection() {
    int threadCount;
    // 200 or more threads give level 0, 100 to 199 level 1, fewer level 2.
    int level = (threadCount = dump.snapshot.threads.size()) >= 200 ? 0 : threadCount >= 100 ? 1 : 2;
    String countText = Integer.toString(threadCount);
    String status = new StringBuilder().append("(number of threads").append(ReportHtmlFormatter.overheadSpan(countText, level, false)).append(")").toString();
    sections.addSimpleSection("Thread stacks", status, "Many threads", "There is a high number of threads. This is generally not optimal, since, for one thing,<br>\nwhen the number of threads is much higher than the number of CPU cores, frequent context<br>\nswitching between threads wastes time. Each thread stack also takes memory: by default<br>\nit is between 1MB and 2MB per thread.<br>\n<br>\nYou may want to check the thread stacks in the section below and see whether all these<br>\nthreads are really needed. Pay particular attention to bloated thread pools.", "#thread_stacks", ProblemLevel.WARNING);
    if (level < 2) {
      sections.addNote(null);
    }
    writer.appendLine(ReportHtmlFormatter.bold("Threads by status:"));
    int[] statusCounts = threadReport.getStateCounts();
    ThreadState[] statuses = ThreadState.values();
    // Counts are indexed in ThreadState ordinal order; states with no threads are skipped.
    for (int si = 0; si < statusCounts.length; si++) {
      int statusCount;
      if ((statusCount = statusCounts[si]) != 0) {
        writer.appendLine(statuses[si].description + ": " + statusCount);
      }
    }
    writer.addBreak();
    // Both thread checks are added before the stack groups are printed.
    addReport(new UnusualOomProblem(dump, threadReport, formatter, threshold, settings));
    addReport(new RxJavaThreadLeakProblem(dump, formatter, threshold, settings));
    for (Iterator iterator = threadReport.getGroups().iterator(); iterator.hasNext();) {
      StackGroup group = (StackGroup) iterator.next();
      List threads;
      int groupSize = (threads = group.threads).size();
      // Name and daemon come from the group's first thread, so each group must have at least one.
      String firstName = ((ThreadInfo) threads.get(0)).name;
      String firstDaemon = ((ThreadInfo) threads.get(0)).daemon;
      if (groupSize == 1) {
        addThreadName(firstName, firstDaemon);
      } else {
        List rows;
        (rows = new ArrayList<>(threads.size() + 1)).add(0, THREAD_HEADERS);
        for (ThreadInfo info : (List<ThreadInfo>) threads) {
          rows.add(new String[] {Integer.toString(info.id), escapeHtml(info.name), escapeHtml(info.daemon)});
        }
        writer.appendLine(ReportHtmlFormatter.collapsibleList(ReportHtmlFormatter.bold(groupSize + " threads, first thread name: " + escapeHtml(firstName) + ", daemon: " + escapeHtml(firstDaemon)), rows));
      }
      // The group's stack trace is printed once for all its threads, as given, without escaping.
      writer.appendLine(group.stackTrace);
      writer.addBreak();
    }
    sections.writeDetails();
  }

  private void addThreadName(String name, String daemon) {
    writer.appendLine(ReportHtmlFormatter.bold(new StringBuilder().append("Thread name: ").append(escapeHtml(name)).append(", daemon: ").append(escapeHtml(daemon)).toString()));
  }

  /**
   * Escapes the five HTML-special characters and returns null for null; a<"b"> becomes
   * a&lt;&quot;b&quot;&gt;.
   */
  private static String escapeHtml(String text) {
    if (text == null) {
      return null;
    }
    // Extra capacity leaves room for a few entity expansions before the builder grows.
    StringBuilder sb = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private void writeSystemPropertiesSection() {
    sections.addSimpleSection("System Properties (result of java.lang.System.getProperties())", "", "", "", "#system_properties", null);
    Map props;
    if ((props = dump.loadSystemProperties()) != null) {
      ArrayList keys = new ArrayList<>(props.keySet());
      // Null keys are removed first because natural-order sorting throws on null; stepping ki back
      // avoids skipping the element that slides in, so [a, null, null, b] becomes [a, b].
      for (int ki = 0; ki < keys.size(); ki++) {
        if (keys.get(ki) == null) {
          keys.remove(ki);
          ki--;
        }
      }
      Collections.sort(keys);
      writer.beginTable(true, 0, new String[] {"Key", "Value"});
      for (String key : (ArrayList<String>) keys) {
        // Keys and values are escaped, since properties hold arbitrary text.
        writer.addTableRow(new String[] {escapeHtml(key), escapeHtml((String) props.get(key))});
      }
      writer.endTable();
    } else {
      writer.appendLine("Could not read system properties.");
    }
    sections.writeDetails();
  }

  /**
   * Skips the section when the Java version is unknown; the flags check runs whether or not any
   * flags were recorded.
   */
  private void writeJvmFlagsSection() {
    if (vmInfo.javaVersion <= 0) {
      return;
    }
    sections.addFullSection("JVM Flags", "", "", "", "#jvm_flags", null, MetricKind.SIZE, true);
    String allFlags = vmInfo.jvmArguments;
    addReport(new JvmFlagsCheck(dump, formatter, threshold, settings));
    if (allFlags != null && !allFlags.isEmpty()) {
      String xxFlags;
      // With -X or -XX flags, those are shown first and the full line is collapsible; otherwise
      // the full line is printed with a note.
      if (!(xxFlags = vmInfo.xFlags).isEmpty()) {
        writer.appendLine(ReportHtmlFormatter.bold("-X* and -XX:* JVM flags:"));
        writer.addBreak();
        writer.appendLine(escapeHtml(String.join(" ", xxFlags)));
        writer.addBreak();
        writer.appendLine(ReportHtmlFormatter.collapsible(ReportHtmlFormatter.bold("All JVM flags"), escapeHtml(allFlags)));
      } else {
        writer.appendLine("All JVM flags (no -X* or -XX:* flags detected):");
        writer.appendLine(escapeHtml(allFlags));
      }
      // The section closes only when flags were present.
      sections.writeDetails();
    }
  }

  private void writeWarnings() {
    HeapSnapshot snapshot;
    if ((snapshot = dump.snapshot).readFlags == 0) {
      return;
    }
    HtmlReport warning = new HtmlReport(500);
    // Bits 1 and 2: the dump was read only partially; bit 4: the dump is damaged
    if ((snapshot.readFlags & 2) != 0 || (snapshot.readFlags & 1) != 0) {
      warning.appendLine(ReportHtmlFormatter.highlight(ReportHtmlFormatter.bold("Warning: the dump is too big, and thus couldn't be read completely")));
      // The skipped counts per kind come from the snapshot reader.
      warning.addFormattedLine("Skipped %d ordinary instances, %d object arrays, %d primitive arrays", Long.valueOf(snapshot.skippedInstances), Long.valueOf(snapshot.skippedObjectArrays), Long.valueOf(snapshot.skippedPrimitiveArrays));
      warning.addBreak();
    }
    if ((snapshot.readFlags & 4) != 0) {
      warning.appendLine(ReportHtmlFormatter.highlight(ReportHtmlFormatter.bold("Warning: the dump is corrupt or truncated. Some information is missing.")));
      warning.addBreak();
    }
    // This closing line is written for any non-zero read flags, including bits other than 1, 2 and
    // 4.
    warning.appendLine(ReportHtmlFormatter.bold("Results of analysis below are incomplete!"));
    warning.addBreak();
    warning.addSeparator();
    // Inserted at offset 0 so the warning comes before all report content inside the page.
    writer.insert(0, warning.getContent());
  }

  /**
   * Collects the distinct thread serials of the path's roots, looks up the lowest one, and
   * describes it as a single thread or as a count with the first thread's name.
   */
  private String describeThread(GCRootPath path) {
    ArrayList threadSerials = new ArrayList<>();
    if (path instanceof SingleRootPath) {
      addThreadSerial(threadSerials, path.getPrimaryRoot());
    } else {
      Iterator iterator = ((MultiRootPath) path).roots.iterator();
      while (iterator.hasNext()) {
        addThreadSerial(threadSerials, (Reference) iterator.next());
      }
      // Sorting puts the lowest serial first for multi-root paths.
      Collections.sort(threadSerials);
    }
    int threadCount = threadSerials.size();
    ThreadRecord thread;
    // Unknown serials give "Unknown thread" instead of a name.
    if ((thread = dump.snapshot.threads.get((Integer) threadSerials.get(0))) == null) {
      return "Unknown thread";
    }
    ReportNode threadInfo = thread.describeThread(dump.snapshot);
    String name = new StringBuilder().append("\"").append(escapeHtml((String) threadInfo.first)).append('"').toString();
    String daemon = escapeHtml((String) threadInfo.second);
    if (threadCount == 1) {
      return new StringBuilder().append("Thread name: ").append(name).append(", daemon: ").append(daemon).toString();
    }
    return threadCount + " threads, first thread name: " + name + ", daemon: " + daemon;
  }

  /**
   * Roots that aren't ObjectReferences contribute no serial; duplicates are skipped by value
   * through the boxed Integer.
   */
  private static void addThreadSerial(ArrayList threadSerials, Reference ref) {
    if (ref instanceof ObjectReference) {
      int serial = ((ObjectReference) ref).threadSerial;
      if (!threadSerials.contains(serial)) {
        threadSerials.add(Integer.valueOf(serial));
      }
    }
  }

  /**
   * With threshold 5, listLimit 3 and values 9, 8, 2, 1, 0.5, 0.1 it takes 9 and 8, then 2, 1 and
   * 0.5 as the three extras, and stops at 0.1; the entry that ends the loop is consumed but not
   * added.
   */
  private void addTopDuplicates(List source, List target) {
    // Takes entries while they reach the threshold, then at most listLimit more
    int belowThreshold = 0;
    Iterator iterator = source.iterator();
    DecayCounter value;
    while (iterator.hasNext() && ((value = (DecayCounter) iterator.next()).initialValue >= threshold || belowThreshold++ < listLimit)) {
      target.add(value);
    }
  }
}
