/*
 * Builds numbered, collapsible report sections one at a time into a shared HTML document, and
 * collects a summary for each section that qualifies as a problem into a separate issues table.
 * startSection closes the previous section's details block, writes the new header and begins a
 * fresh body buffer. The first call to addFound, addNote, addObjectRow or checkThreshold that
 * marks the section goes through summarize. writeDetails reads the current body and summary
 * fields, which the next startSection resets, so it belongs before that call. writeIssues runs
 * last: it puts the header and, when any problem or easy fix exists, the issues summary at the top
 * of the document.
 */
package com.beltarex.report;

import com.beltarex.license.ObjectStats;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ReportSection {
   private String title;
   private String problemText;
   private String subtitle;
   private String description;
   private String sourceLabel;
   private final HtmlReport doc;
   private final HtmlReport issuesTable;
   private final ReportHtmlFormatter formatter;
   private double minPercent;
   private int sectionCount;
   private String sectionId;
   private boolean collapsed;
   private ProblemLevel problemLevel;
   private MetricKind metricKind;
   private int problemCount;
   private String anchor;
   private boolean summarized;
   private String summaryText;
   private String detailsLink;
   private boolean hasFound;
   private final ObjectStats stats;
   private ArrayList thresholdRows;
   private HtmlReport body;

   /**
    * The issues table is opened here and closed only in writeIssues, so the rows of every section
    * build up in it over the whole report.
    */
   ReportSection(HtmlReport doc, ReportHtmlFormatter formatter, ObjectStats stats) {
      this.stats = stats;
      this.doc = doc;
      this.formatter = formatter;
      this.issuesTable = new HtmlReport();
      this.issuesTable.beginTable(true, 10, new String[0]);
   }

   final void addSection(String title, String subtitle, String problemText, String description, String sourceLabel, String anchor, double minPercent, ProblemLevel problemLevel, MetricKind metricKind) {
      this.startSection(title, subtitle, problemText, description, sourceLabel, anchor, minPercent, problemLevel, metricKind, false, false);
   }

   /**
    * The section counter starts at one and feeds both the title prefix and the sectionId used by
    * the details block and the open-section button; the third call with title "Heap" gives "3.
    * Heap" and "Section-3". A null subtitle becomes empty so writeHeader and summarize can append
    * it. The flags and threshold rows are reset so the previous section's findings do not carry
    * over. With skipHeader no header is written here, so writeHeader can run later, after
    * setSubtitle or setCollapsed.
    */
   final void startSection(String title, String subtitle, String problemText, String description, String sourceLabel, String anchor, double minPercent, ProblemLevel problemLevel, MetricKind metricKind, boolean collapsed, boolean skipHeader) {
      // Every section after the first closes the details block opened for the section before it.
      if(this.sectionCount > 0) {
         this.doc.endDetails();
      }

      ++this.sectionCount;
      this.title = this.sectionCount + ". " + title;
      this.subtitle = subtitle != null?subtitle:"";
      this.problemText = problemText;
      this.description = description;
      this.sourceLabel = sourceLabel;
      this.sectionId = "Section-" + this.sectionCount;
      this.anchor = anchor;
      this.minPercent = minPercent;
      this.problemLevel = problemLevel;
      this.metricKind = metricKind;
      this.collapsed = collapsed;
      this.summarized = false;
      this.hasFound = false;
      this.thresholdRows = null;
      if(!skipHeader) {
         this.writeHeader();
      }

      // The body gathers content for this section's entry in the issues table, not for the main
      // document.
      this.body = new HtmlReport(400);
      if(description != null && !description.isEmpty()) {
         this.body.appendLine(description);
         this.body.addBreak();
      }

   }

   /**
    * The subtitle joins the title with ". " only when it is non-empty, so "2. Strings" with
    * subtitle "Duplicates" becomes "2. Strings. Duplicates".
    */
   final void writeHeader() {
      this.doc.addSeparator();
      String suffix = this.subtitle.isEmpty()?"":". " + this.subtitle;
      this.doc.beginDetails(ReportHtmlFormatter.sectionHeader(this.title + suffix, this.anchor), this.collapsed, this.sectionId);
   }

   final void setSubtitle(String subtitle) {
      this.subtitle = subtitle;
   }

   final void setCollapsed(boolean collapsed) {
      this.collapsed = collapsed;
   }

   final void addSimpleSection(String title, String subtitle, String problemText, String description, String anchor, ProblemLevel problemLevel) {
      this.addFullSection(title, subtitle, problemText, description, anchor, problemLevel, MetricKind.OVHD, false);
   }

   final void addFullSection(String title, String subtitle, String problemText, String description, String anchor, ProblemLevel problemLevel, MetricKind metricKind, boolean collapsed) {
      this.startSection(title, subtitle, problemText, description, "", anchor, 0.0D, problemLevel, metricKind, collapsed, false);
   }

   final void writeText(String text) {
      this.doc.addSpacedLine(ReportHtmlFormatter.sectionHeader(text, null));
   }

   /**
    * Does nothing unless a problem was recorded for the current section. Otherwise it adds a break
    * after any found notes, the threshold table if one exists, and the link to the section. It
    * then adds two rows to the issues table: the bold level with its text, and a collapsible
    * Details cell that wraps the body in a one-column table.
    */
   final void writeDetails() {
      if(this.summarized) {
         if(this.hasFound) {
            this.body.addBreak();
         }

         if(this.thresholdRows != null) {
            this.body.appendLine(ReportHtmlFormatter.bold("Threshold exceeded for:"));
            this.body.addTable(this.thresholdRows, true);
         }

         this.body.appendLine(this.detailsLink);
         this.body.addBreak();
         String[] summaryRow = new String[1];
         summaryRow[0] = ReportHtmlFormatter.bigFont(this.summaryText);
         this.issuesTable.addTableRow(summaryRow);
         HtmlReport details;
         (details = new HtmlReport(1000)).beginTable(true, 1, new String[0]);
         String[] bodyRow = new String[1];
         bodyRow[0] = ReportHtmlFormatter.bigFont(this.body.getContent());
         details.addTableRow(bodyRow);
         details.endTable();
         String[] detailsRow = new String[1];
         detailsRow[0] = ReportHtmlFormatter.bigFont(ReportHtmlFormatter.collapsible("Details", details.getContent()));
         this.issuesTable.addTableRow(detailsRow);
      }
   }

   /**
    * The header goes at offset 0 and the summary right after it, so both come before all sections.
    * Each easyFixes entry is cast to String and appended as its own line. With no problems and no
    * easy fixes, only the header is inserted.
    */
   final void writeIssues(String header, List easyFixes) {
      this.doc.insert(0, header);
      int insertAt = header.length();
      if(this.problemCount > 0 || easyFixes.size() > 0) {
         HtmlReport summary = new HtmlReport(1000);
         summary.appendLine(ReportHtmlFormatter.sectionHeader("MOST IMPORTANT ISSUES", "#most_important_issues"));
         summary.addBreak();
         summary.beginBigFont();
         StringBuilder intro = (new StringBuilder()).append("We found some problems in this heap dump.<br>\n").append("For each problem where possible we report ");
         summary.appendLine(intro.append(ReportHtmlFormatter.bold("overhead")).append(": how much memory you would save<br>\n").append("(in Kbytes and as a percentage of used memory) if you get rid of this problem.<br>\n").append("<br>\nFor most problems we explain details in depth. Just click on the black triangle").append("<br>\n(that looks like this &#9654;) for a detailed description in any part of the report.").toString());
         if(!easyFixes.isEmpty()) {
            summary.addBreak();
            summary.appendLine(ReportHtmlFormatter.bigFont(ReportHtmlFormatter.bold("Good news! Some problems that we found are easy to fix, see below:")));
            Iterator iterator = easyFixes.iterator();

            while(iterator.hasNext()) {
               String fix = (String)iterator.next();
               summary.appendLine(fix);
            }

            summary.addBreak();
            summary.appendLine(ReportHtmlFormatter.bigFont(ReportHtmlFormatter.bold("All problems:")));
         }

         // Closing the table here makes its content final for the summary that follows.
         this.issuesTable.endTable();
         summary.append(this.issuesTable.getContent());
         summary.endBigFont();
         this.doc.insert(insertAt, summary.getContent());
      }

   }

   /**
    * The button repeats the numbered title, as in "Section 2. Strings", and calls the page
    * function openSection with this section's id.
    */
   final String linkToDetails() {
      return "For full details, go to <button onclick=\"openSection(\'" + this.sectionId + "\');\">Section " + this.title + "</button>";
   }

   final boolean isSummarized() {
      return this.summarized;
   }

   /**
    * summarize runs at most once per section, so problemCount rises by one for each problem
    * section, however many findings it has.
    */
   final void addFound(String what) {
      if(!this.summarized) {
         this.summarize();
      }

      this.body.appendLine(ReportHtmlFormatter.bold("Found " + what));
      this.hasFound = true;
   }

   final void addNote(String note) {
      if(!this.summarized) {
         this.summarize();
      }

      if(note != null) {
         this.body.appendLine(ReportHtmlFormatter.bold(note));
         this.hasFound = true;
      }

   }

   /**
    * Rows under minPercent, as measured by stats, are dropped without marking the section. The
    * first accepted row creates the table with a header row labelled by metricKind, so a section
    * with no qualifying row shows no threshold table. With the 0.0 set by addFullSection, every
    * row with a non-negative percentage passes.
    */
   final void addObjectRow(long size, String source) {
      if(this.stats.percentOf(size) < this.minPercent) {
         return;
      }

      if(!this.summarized) {
         this.summarize();
      }

      if(this.thresholdRows == null) {
         this.thresholdRows = new ArrayList();
         String metricHeader = this.metricKind.toString();
         this.thresholdRows.add(new String[]{metricHeader, "Source"});
      }

      this.thresholdRows.add(new String[]{this.stats.formatSize(size), this.sourceLabel + " " + source});
   }

   /**
    * Marks the section as a problem without adding a row, using the same percentage test as
    * addObjectRow.
    */
   final void checkThreshold(long size) {
      if(this.stats.percentOf(size) >= this.minPercent && !this.summarized) {
         this.summarize();
      }

   }

   /**
    * The summary text and link are fixed from the current level, problem text, subtitle, title and
    * id, so a setSubtitle call made afterwards does not reach the summary.
    */
   private void summarize() {
      ++this.problemCount;
      this.summaryText = new StringBuilder().append(ReportHtmlFormatter.bold(this.problemLevel.toString())).append(": ").append(this.problemText).append(" ").append(this.subtitle).toString();
      this.detailsLink = this.linkToDetails();
      this.summarized = true;
   }
}
