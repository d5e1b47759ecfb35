/*
 * Flags heaps holding many WeakReference, SoftReference and PhantomReference objects. analyze
 * reads each class's stats from the snapshot and fires when their combined shallow size or count
 * crosses a heap-relative or fixed bar. In paid mode it lists each class that passes a per-class
 * bar, records those classes in suspectRefs sorted by retained size, and writes an explanation
 * with GC-logging advice. Otherwise it writes only a generic notice and paidModeAdvice. No
 * AnalysisResult is passed on to ReportBase.
 */
package com.beltarex.analysis.problems;

import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.HeapObject;
import com.beltarex.license.ProblemSink;
import com.beltarex.report.ReportHtmlFormatter;

import java.util.ArrayList;
import java.util.List;

public final class WeakReferencesCheck extends ReportBase {
    /**
     * Filled only in paid mode, with the reference classes that pass the per-class test, then
     * sorted by ascending retainedSize. Repeated analyze calls append without clearing.
     */
    public List<HeapObject> suspectRefs;

    public WeakReferencesCheck(HeapAnalysis heap, ReportHtmlFormatter formatter, long minSize,
                               ProblemSink sink) {
        // analysis is null here; this check's analyze reads only heap statistics.
        super(heap, null, formatter, minSize, "references", sink,
                "Potential problem found: numerous weak references that may make GC performance worse",
                "Found a problem that may affect your GC performance");
        this.suspectRefs = new ArrayList();
    }

    @Override
    protected final void analyze() {
        HeapObject weakClass;
        HeapObject softClass;
        HeapObject phantomClass;
        // Each findClass result is dereferenced without a check, so all three reference classes
        // must be found in the snapshot.
        long totalRefSize = (weakClass = this.heap.snapshot.findClass("java.lang.ref.WeakReference").getStats()).shallowSize +
                (softClass = this.heap.snapshot.findClass("java.lang.ref.SoftReference").getStats()).shallowSize +
                (phantomClass = this.heap.snapshot.findClass("java.lang.ref.PhantomReference").getStats()).shallowSize;
        long totalNumRefs = weakClass.count + softClass.count + phantomClass.count;
        // Any one of three triggers is enough: combined shallow size at least 5% of heap bytes,
        // count at least 3% of instances, or at least 50,000 references. With 2,000,000 instances,
        // for example, the 3% bar is 60,000, so the fixed 50,000 bar is reached first.
        if(totalRefSize >= this.heap.totalBytes() * 5L / 100L ||
                totalNumRefs >= this.heap.instanceCount * 3L / 100L || totalNumRefs >= 50000L) {
            // The reported overhead is the shallow size of all three classes, including any not
            // listed below.
            this.addOverheadLine(totalRefSize);
            // Outside paid mode only the generic lines are written, and suspectRefs stays empty.
            if(!paidMode) {
                this.output.appendLine("We found a problem that may affect your GC performance.");
                this.output.appendLine("It is caused by the high number of objects of certain types.");
                this.output.appendLine("If you fix it, it may help to reduce your GC pauses.");
                this.output.appendLine(paidModeAdvice);
            } else {
                StringBuilder buf = new StringBuilder(200);
                // The per-class count bar is a thousandth of all instances, capped at 50,000;
                // 2,000,000 instances give 2,000. A class is listed if its shallow size exceeds
                // minSize or its count exceeds this bar, both compared strictly.
                long minLimit = Math.min(this.heap.instanceCount / 1000L, 50000L);
                if(weakClass.shallowSize > this.minSize || weakClass.count > minLimit) {
                    buf.append("  ").append(this.formatter.classRef("java.lang.ref.WeakReference"))
                            .append("s: ").append(weakClass.count).append(" objects taking ")
                            .append(this.formatter.formatBytes(weakClass.shallowSize)).append("<br>\n");
                    this.suspectRefs.add(weakClass);
                }

                if(softClass.shallowSize > this.minSize || softClass.count > minLimit) {
                    buf.append("  ").append(this.formatter.classRef("java.lang.ref.SoftReference"))
                            .append("s: ").append(softClass.count).append(" objects taking ")
                            .append(this.formatter.formatBytes(softClass.shallowSize)).append("<br>\n");
                    this.suspectRefs.add(softClass);
                }

                if(phantomClass.shallowSize > this.minSize || phantomClass.count > minLimit) {
                    buf.append("  ").append(this.formatter.classRef("java.lang.ref.PhantomReference"))
                            .append("s: ").append(phantomClass.count).append(" objects taking ")
                            .append(this.formatter.formatBytes(phantomClass.shallowSize)).append("<br>\n");
                    this.suspectRefs.add(phantomClass);
                }

                // Sorts ascending by retained size, so the smallest retainer comes first. signum
                // turns the long difference into an int comparator result.
                this.suspectRefs.sort((a, b) ->
                        Long.signum(a.retainedSize - b.retainedSize)
                );

                this.output.appendLine(
                        (new StringBuilder("We found that your heap dump contains a high number of non-strong references:"))
                                .append("<br>\n")
                                .append(buf)
                                .append("<br>\n")
                                .append("Heavy usage of such objects may result in long GC pauses, that in turn may")
                                .append("<br>\n")
                                .append("make the performance of your application worse.")
                                .append("<br>\n")
                                .append("<br>\n")
                                .append("To learn more about this problem, read ")
                                .append(ReportHtmlFormatter.externalLink("https://plumbr.io/blog/garbage-collection/weak-soft-and-phantom-references-impact-on-gc",
                                        "this article.", true))
                                .append("<br>\n")
                                .append("<br>\n")
                                .append("To determine how much time the garbage collector spends processing non-strong")
                                .append("<br>\n")
                                .append("references, enable detailed GC logging (e.g. using -XX:+PrintGCDetails JVM flag)")
                                .append("<br>\n")
                                .append("and then check your GC log for lines containing \"Ref Proc:\" and \"Ref Enq:\"")
                                .append("<br>\n")
                                .append("These lines tell how much time, in ms, is spent handling non-strong references")
                                .append("<br>\n")
                                .append("during each GC pause.")
                                .append("<br>\n")
                                .append("<br>\n")
                                .append("If your GC performance suffers, you may want to consider changing the code")
                                .append("<br>\n")
                                .append("of your app to avoid using so many non-strong references.")
                                .toString());
            }

        }
    }
}
