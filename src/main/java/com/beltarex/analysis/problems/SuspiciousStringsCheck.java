/*
 * Reports strings whose detail lines mostly look like exception stack frames. analyze scans
 * analysis.secondaryEntries and keeps reports in which at least half the detail lines pass
 * ValueFormatter.isStackFrameLine. It sums their weight and size and writes output only when the
 * byte total reaches minOverhead. In paid mode the output gives the count, size, a sample frame
 * line and the first report's referrer; otherwise it gives a generic notice followed by
 * paidModeAdvice.
 */
package com.beltarex.analysis.problems;

import com.beltarex.analysis.AnalysisResult;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.Report;
import com.beltarex.license.ProblemSink;
import com.beltarex.license.ValueFormatter;
import com.beltarex.report.ReportHtmlFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SuspiciousStringsCheck extends ReportBase {
    public SuspiciousStringsCheck(HeapAnalysis heap, AnalysisResult analysis, ReportHtmlFormatter formatter,
                                  long minSize, ProblemSink sink) {
        super(heap, analysis, formatter, minSize, "strings", sink,
                "Preventable problem found: numerous strings looking like exception stack traces",
                "Preventable problem found: suspicious strings somewhere");
    }

    @Override
    protected final void analyze() {
        // Holds suspicious reports in secondaryEntries order; sampleExc keeps the first
        // stack-frame line found among them, for the paid-mode example.
        List<Report> suspStrings = new ArrayList<>();
        String sampleExc = null;
        for(Iterator<Report> iter = this.analysis.secondaryEntries.iterator(); iter.hasNext(); ) {
            Report report = iter.next();
            List<String[]> details;
            // Reports without details are skipped and can never count as suspicious.
            if((details = report.details) != null) {
                int numStackFrameLines = 0;
                String firstStackFrameLine = null;
                Iterator<String[]> frameIter = details.iterator();

                while(frameIter.hasNext()) {
                    String[] frame;
                    // Only the first column of each detail row is tested as the line text.
                    if(ValueFormatter.isStackFrameLine((frame = frameIter.next())[0])) {
                        ++numStackFrameLines;
                        if(firstStackFrameLine == null) {
                            firstStackFrameLine = frame[0];
                        }
                    }
                }

                // A string counts as suspicious when at least half of its lines look like stack frames
                if(numStackFrameLines >= details.size() / 2) {
                    // Integer halving makes the bar lenient: 3 lines need only 1 frame line. A
                    // report with an empty details list passes too (0 >= 0), contributing a null
                    // firstStackFrameLine.
                    suspStrings.add(report);
                    // Because firstStackFrameLine can be null, a later suspicious report may still
                    // supply the sample.
                    if(sampleExc == null) {
                        sampleExc = firstStackFrameLine;
                    }
                }
            }
        }

        if(!suspStrings.isEmpty()) {
            // weight is summed as bytes and size as a string count. For example, reports of 4,000
            // and 6,000 bytes give 10,000, which is reported only if minOverhead is at most that.
            long totalBytes = 0L;
            int totalStrings = 0;
            Iterator<Report> reportIter = suspStrings.iterator();

            while(reportIter.hasNext()) {
                Report report = reportIter.next();
                totalBytes += report.weight;
                totalStrings += report.size;
            }

            if(totalBytes >= this.minOverhead) {
                this.addOverheadLine(totalBytes);
                String savingsLine = "If you fix it, you will save about " + formatBytes(totalBytes) + "<br>\n";
                // paidMode chooses between a generic notice ending in paidModeAdvice and the
                // detailed text with counts, the sample and the referrer.
                if(!paidMode) {
                    this.output.appendLine(
                        (new StringBuilder("We found a problem with suspicious strings somewhere"))
                            .append("<br>\n")
                            .append("Such objects waste memory, and may also make GC performance worse.")
                            .append("<br>\n")
                            .append(savingsLine)
                            .append("<br>\n")
                            .append("What's more important, the presence of these strings may signal")
                            .append("<br>\n")
                            .append("that your app has a deeper problem and requires urgent attention.")
                            .append("<br>\n")
                            .append(paidModeAdvice)
                            .toString());
                } else {
                    // The referrer always comes from the first suspicious report, which need not
                    // be the one that supplied sampleExc.
                    String referrer = suspStrings.get(0).root.describe(this.heap.snapshot, this.formatter);
                    this.output.appendLine(
                        (new StringBuilder("We found a problem: there are strings in this dump that contain exception stack traces."))
                            .append("<br>\n")
                            .append("There are approximately ")
                            .append(totalStrings)
                            .append(" such strings, and they take about ")
                            .append(formatBytes(totalBytes))
                            .append(".")
                            .append("<br>\n")
                            .append("Such objects waste memory, and may also make GC performance worse.")
                            .append("<br>\n")
                            .append("What's more important, the presence of these strings may signal")
                            .append("<br>\n")
                            .append("that your app has a deeper problem and requires urgent attention.")
                            .append("<br>\n")
                            .append("<br>\n")
                            .append("Here is an example of such a string:")
                            .append("<br>\n")
                            .append(this.formatter.stringRef(sampleExc))
                            .append("<br>\n")
                            .append("Is is referenced by data field")
                            .append("<br>\n")
                            .append(referrer)
                            .append("<br>\n")
                            .append("<br>\n")
                            .append("You need to investigate your app and see how to prevent these exceptions from happening")
                            .toString());
                }

            }
        }
    }
}
