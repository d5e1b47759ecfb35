/*
 * Tests whether an OutOfMemoryError in the dump fits the explanation of memory wasted by Humongous
 * objects, and writes that explanation. analyze() gives up early when the JVM reports GC
 * confidence, when the top-class overhead is under three times minOverhead, or when a known max
 * heap shows too small a gap, or a gap that matches the overhead poorly. Otherwise it gathers
 * extra evidence into note: a close match between the heap gap and the overhead, and large garbage
 * int[] arrays found in the HIGH_SELF_MEM clusters. Unpaid mode prints a short summary; paid mode
 * prints the full explanation followed by note.
 */
package com.beltarex.analysis.problems;

import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.JvmInfo;
import com.beltarex.analysis.ProblemKind;
import com.beltarex.analysis.TopClassStats;
import com.beltarex.duplicates.Cluster;
import com.beltarex.heap.PrimitiveArrayRecord;
import com.beltarex.license.ProblemSink;
import com.beltarex.collect.GCRootPath;
import com.beltarex.collect.PathNode;
import com.beltarex.report.ReportHtmlFormatter;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** Report preventable OutOfMemoryError problems */
public final class HumongousOomProblem extends ReportBase {

  public HumongousOomProblem(HeapAnalysis heap, ReportHtmlFormatter formatter,
      long minSize, ProblemSink sink) {
    // No AnalysisResult and an empty category name are passed, so analyze() reads everything it
    // needs from heap.
    super(heap, null, formatter, minSize, "", sink,
        "Preventable problem found: OutOfMemoryError likely exacerbated by G1 Garbage Collector",
        "Preventable problem found: OutOfMemoryError");
  }

  @Override
  protected final void analyze() {
    JvmInfo jvm = heap.jvmInfo();
    // When the JVM info says the GC is confident, the theory is not checked at all.
    if (jvm.isGcConfident()) {
      return;
    }

    TopClassStats topClasses = heap.topClassStats();
    // The top classes must waste at least three times minOverhead; with a minOverhead of 10 MB
    // that means 30 MB.
    if (topClasses.topOverhead < minOverhead * 3) {
      return;
    }

    String note = "";  // extra evidence for the theory: the gap between max and used heap
    // and/or garbage int[] filler arrays
    long usedHeap = heap.totalBytes();
    long maxHeap = jvm.maxHeapSize;
    // If maxHeap is zero or negative, the gap checks are skipped entirely and they add nothing to
    // note.
    if (maxHeap > 0) {
      long diff = maxHeap - usedHeap;
      // (maxHeap << 2) / 100 is 4% of the max heap. With maxHeap 1000 MB and 980 MB used, diff is
      // 20 MB, below 40 MB, so the method returns. A negative diff also returns here.
      if (diff < (maxHeap << 2) / 100) {
        return;  // can't be sure if this theory is true or not in this dump - skip it
      }
      // Relative mismatch between the unused heap gap and the Humongous overhead. With a diff of
      // 400 MB and an overhead of 380 MB it is 20/400*100 = 5%. With an overhead of 150 MB it is
      // 62.5%, and the method returns.
      double diffPercent = (double) Math.abs(diff - topClasses.topOverhead) / Math.max(diff, topClasses.topOverhead) * 100.0;
      if (diffPercent > 50) {
        return;  // can't be sure if this theory is true or not in this dump - skip it
      }
      // A mismatch under 10% adds the first piece of evidence; between 10% and 50% the method goes
      // on without it.
      if (diffPercent < 10) {
        note += "The above theory is very likely to be true, because the difference between" 
            + "<br>\n"
            + "the JVM's max heap (" + formatter.formatSize(maxHeap)
            + ") and actually used heap (" + formatter.formatSize(usedHeap) + ") is close"
            + "<br>\n"
            + "to the total memory wasted by Humongous objects ("
            + formatter.formatSize(topClasses.topOverhead) + ").";
        note += "<br>\n" + "<br>\n";
      }
    }

    // Mutable holder the lambda can update: -1 means no int[] leaf has been seen yet, 0 means one
    // was seen but was too small, and a positive value is the reported filler size.
    AtomicLong fillerSize = new AtomicLong(-1);
    IdentityHashMap<PathNode, Cluster> clustersByPath = heap.clusters.mapFor(ProblemKind.HIGH_SELF_MEM);
    clustersByPath.forEach((path,root) -> {
      // Only non-real-root paths are checked, and only while fillerSize is still -1. After the
      // first path with an int[] leaf, later paths are skipped, and which path comes first follows
      // IdentityHashMap order.
      if (fillerSize.get() < 0 && path instanceof GCRootPath && !((GCRootPath) path).isRealRoot()) {
        List<Cluster> leaves = root.getLeaves();
        Iterator<Cluster> iterator = leaves.iterator();
        while (iterator.hasNext()) {
          Cluster cluster = iterator.next();
          String name = cluster.getClassName();
          if (name != null && name.equals("[I")) {
            // may be a filler - need to check sizes of other arrays of this type.
            fillerSize.compareAndSet(-1, 0);
            int[] objectIds = cluster.getObjectIds();
            long totalLength = 0;
            int numArrays = 0;
            if (objectIds != null) {
              int idCount = objectIds.length;

              for (int i = 0; i < idCount; ++i) {
                int id = objectIds[i];
                // Each id is assumed to be a primitive array record; ids with no record are left
                // out of both the count and the total length.
                PrimitiveArrayRecord array = (PrimitiveArrayRecord) heap.snapshot.getRecord(id);
                if (array != null) {
                  ++numArrays;
                  totalLength += array.length;
                }
              }
            }

            if (numArrays > 0) {
              long avgLength = totalLength / numArrays;
              // The average length must exceed regionSize / 4 / 10; with a regionSize of 4194304
              // the limit is 104857.
              if (avgLength > (jvm.regionSize / 4 / 10)) {
                // The size recorded is the shallow size of the root path, not the summed size of
                // the arrays.
                fillerSize.set(path.getShallowSize());
              }
            }
          }
        }
      }
    });

    // The filler scan has already run at this point, but unpaid mode discards its result and the
    // note.
    if (!paidMode) {
      output.appendLine("We found that OutOfMemoryError in your app is likely preventable.");
      output.appendLine("Fixing this type of problem usually requires moderate effort.");
      output.appendLine(paidModeAdvice);
      return;
    }

    // Requiring a value above zero leaves out both -1 (no int[] leaf) and 0 (int[] arrays found
    // but below the length limit).
    if (fillerSize.get() > 0) {
      note += "The above theory is also likely to be true because this dump contains"
          + "<br>\n"
          + "some of garbage " + formatter.classRef("int[]")
          + " arrays, that take " + formatBytes(fillerSize.get())
          + "<br>\n"
          + "They are very likely generated not by your app, but by the JVM itself,"
          + "<br>\n"
          + "to fill the void space in Humongous heap regions. Such arrays are called \"fillers\"."
          + "<br>\n" + "<br>\n";
    }
    
    String gcDesc = jvm.gcDescription();
    // gcDesc is placed in the middle of the first sentence. note, which may be empty, is placed
    // just before the closing advice.
    output.appendLine("TL;DR: your app crashed with " 
        + formatter.bigCode("OutOfMemoryError") + "." 
        + "<br>\n" 
        + "The following explanation is relevant for both G1 and Shenandoah garbage collectors."
        + "<br>\n" 
        + "We believe that OutOfMemoryError happens (too early) due to the fact that your app"
        + "<br>\n" 
        + gcDesc + ", and your code allocates some big or very big objects," 
        + "<br>\n"
        + "called " + ReportHtmlFormatter.externalLink(
            "https://www.oracle.com/technical-resources/articles/java/g1gc.html#:~:text=Humongous%20Objects%20and%20Humongous%20Allocations,generation%20into%20%22Humongous%20regions%22.&text=A%20full%20garbage%20collection%20cycle%20compacts%20Humongous%20objects%20in%20place.",
            "Humongous", true) + " in G1 GC terminology." 
            + "<br>\n" 
            + "<br>\n"
            + "In more details:"
            + "<br>\n"
            + "The G1 GC manages the heap by dividing it into a number of same-size regions."
            + "<br>\n"
            + "Any object that is bigger than half the region size is called <i>Humongous</i>, and"
            + "<br>\n"
            + "requires a special Humongous region. To accommodate a Humongous object bigger than"
            + "<br>\n"
            + "a single region, several regions need to be merged. All this slows down the GC."
            + "<br>\n"
            + "However, another problem with Humongous objects is that a single Humongous region"
            + "<br>\n"
            + "can contain only <i>one</i> Humongous object and nothing else. The remaining memory in"
            + "<br>\n"
            + "this region cannot be used by any other objects. This may result in a lot of memory wasted."
            + "<br>\n"
            + "As a result, an OutOfMemoryError may occur when used heap portion is much smaller"
            + "<br>\n"
            + "than the maximum heap size."
            + "<br>\n"
            + "<br>\n"
            + note
            + "To address this problem, follow the recommendations in "
            + ReportHtmlFormatter.externalLink(
                "https://dzone.com/articles/whats-wrong-with-big-objects-in-java", "this article", true)
            + "<br>\n"
            + "You may want to consider switching to a different GC, reconfiguring the G1 GC,"
            + "<br>\n"
            + "increasing the heap or making the problematic objects (listed below) smaller,"
            + "<br>\n" + "so that they are no longer treated as Humongous.");
  }
}
