/*
 * Writes the duplicate-strings section: a summary of the total waste from ProblemStats, and in
 * paid mode grouped problems with advice on using String.intern(). analyze() first calls
 * reportGarbage, then lists field references and collection or array references. It groups each
 * list twice, once for ordinary classes and once for JDK classes, and registers each group through
 * addProblem with its own headline and advice method. Output is written only if reportGarbage
 * allowed it or some entries exist. In paid mode, flushEntries and reportUnaccounted then print
 * what was gathered.
 */
package com.beltarex.analysis.problems;

import com.beltarex.analysis.AnalysisResult;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.ProblemStats;
import com.beltarex.license.ProblemSink;
import com.beltarex.report.ReportHtmlFormatter;

import java.util.List;

/** Problem specifically for reporting duplicate strings, with advice on how to de-duplicate them
 *  (namely, with intern() calls).
 */
public final class DuplicateStringsProblem extends ReportBase {
    /**
     * Supplies the totals: overhead is the memory wasted by all duplicate strings and count is
     * their number, and both appear in the summary line.
     */
    private final ProblemStats stats;
    /**
     * Formatted String.intern() reference, built once in the constructor and reused by the summary
     * and the advice texts.
     */
    private final String internCall;

    public DuplicateStringsProblem(HeapAnalysis heap, ProblemStats stats,
        AnalysisResult analysis, ReportHtmlFormatter formatter,
        long minSize, ProblemSink sink) {
        super(heap, analysis, formatter, minSize, "strings", sink,
          "What can I do to fix Duplicate Strings?", "What can I do to fix Duplicate Strings?");
        this.stats = stats;
        internCall = formatter.methodRef("String.intern()");
    }

    @Override
    protected final void analyze() {
        long totalOverhead = stats.overhead;
        // reportGarbage is called before any grouping, and its result is combined with the entries
        // added below to decide whether anything is written.
        boolean shouldOutput = reportGarbage(totalOverhead, "duplicate strings", "strings");

        // The same references are grouped twice: the true flag goes with the advice for ordinary
        // classes and the false flag with the JDK-class advice. The %s in each headline is a
        // format slot for addProblem to fill in.
        List refs = listFieldRefs();
        if (hasEntries(refs)) {
            addProblem(groupBySource(refs, true),
              "Duplicate strings wasting %s are referenced directly by other objects.",
              this::easyFixAdvice);
            addProblem(groupBySource(refs, false),
              "Duplicate strings wasting %s are referenced directly by JDK classes.",
              this::hardFixAdvice);
        }
        // refs is reused for references held by collections or arrays, which are split the same
        // way, with their own headlines and advice.
        refs = listCollectionRefs();
        if (hasEntries(refs)) {
            addProblem(groupBySource(refs, true),
              "Duplicate strings wasting %s are referenced by collections or arrays:",
              this::mixedFixAdvice);
            addProblem(groupBySource(refs, false),
              "Duplicate strings wasting %s are referenced by collections or arrays in JDK classes.",
              this::jdkFixAdvice);
        }

        // Both conditions must hold to stay silent: reportGarbage returned false and no entry was
        // collected.
        if (!shouldOutput && this.entries.isEmpty()) {
            return;
        }

        // The summary line comes before the paid-mode check, so both modes show the count and the
        // total waste.
        output.appendLine("The overhead (waste) of all " + formatter.formatCount(stats.count) +
          " duplicate strings is " + formatBytes(totalOverhead) + ".");

        // Unpaid mode stops after a short generic note and paidModeAdvice; the collected entries
        // are not flushed.
        if (!paidMode) {
            output.appendLine("Such objects waste memory, and may also make GC performance worse.");
            output.appendLine("In many cases, it is not difficult to fix duplicate strings.");
            output.appendLine(paidModeAdvice);
        } else {
            output.appendLine("That's how much memory you could save if all your string values were unique," +
              "<br>\n"+ "i.e. all problematic strings were de-duplicated, for example using the " +
              internCall+ " call." +"<br>\n");
            // flushEntries follows the intro sentence, so the grouped problems appear under it.
            // reportUnaccounted then receives the same overall overhead, after the entries.
            flushEntries();
            reportUnaccounted(stats.overhead, "duplicate strings");
            output.appendLine("For detailed information about duplicate strings in this dump, check the tables below." +
              "<br>\n"+ "To learn more about fixing duplicate strings, check " +articleLink());
        }
    }

    /**
     * Returns HTML for fixes made in a constructor: &nbsp pads indent the code lines, <br>\n
     * breaks the lines, and code fragments go through formatter.methodRef.
     */
    private String easyFixAdvice() {
        return "Such strings are usually easy to de-duplicate. Often all you need is insert a " +internCall+
          " call in the constructor." +"<br>\n"+ "E.g. replace a line like" +"<br>\n"+
          "&nbsp&nbsp" +formatter.methodRef("this.name = name;") +"<br>\n"+ " with " +"<br>\n"+
          "&nbsp&nbsp" +formatter.methodRef("this.name = name.intern();") +"<br>\n"+
          "<br>\n"+ "However, check whether " +formatter.methodRef("name")+ " is updated in other methods." +
          "<br>\n"+ "If so, you will need to add " +formatter.methodRef("name.intern()")+ " there as well.";
    }

    private String hardFixAdvice() {
        return "Such strings may be hard to de-duplicate." +"<br>\n"+
          "You may need to use reflection to intern strings managed by some JDK classes." +"<br>\n"+
          "Check " +articleLink()+ " for more information";
    }

    /**
     * The three-line loop example is passed to formatter.methodRef as one string, so its lines
     * with their breaks and indents are formatted as a single fragment.
     */
    private String mixedFixAdvice() {
        return "These strings may or may not be easy to de-duplicate." +"<br>\n"+
          "In some situations, it may be possible to replace a constructor line like" +"<br>\n"+
          "&nbsp&nbsp" +formatter.methodRef("this.strList = strList;") +"<br>\n"+ " with" +"<br>\n"+
          "&nbsp&nbsp" +formatter.methodRef("for (int i = 0; i < strList.size(); i++)" +"<br>\n"+
          "&nbsp&nbsp" + "&nbsp&nbspstrList.set(i, strList.get(i).intern());" +"<br>\n"+
          "&nbsp&nbspthis.strList = strList;") + "<br>\n"+ "<br>\n"+
          "However, this may not always be enough. E.g. if strings are added to " +formatter.methodRef("strList")+
          " in other methods," +"<br>\n"+ "you will need to add " +internCall+ " there as well.";
    }

    private String jdkFixAdvice() {
        return "Such strings may be hard to de-duplicate." +"<br>\n"+
          "You will need to check the code of the respective JDK classes to understand how they" +"<br>\n"+
          "initialize and manage the strings in internal collections." +"<br>\n"+
          "Depending on how these internals work, you may be able to pass deduplicated strings" +"<br>\n"+
          "to these classes, or use reflection to deduplicate these strings in place." +"<br>\n"+
          "Check " +articleLink()+ " for more information";
    }

    /**
     * Shared external link labelled "this article", used by the paid summary and by the hard and
     * JDK advice texts.
     */
    private String articleLink() {
        return ReportHtmlFormatter.externalLink("https://dzone.com/articles/duplicate-strings-how-to-get-rid-of-them-and-save",
          "this article", true);
    }
}
