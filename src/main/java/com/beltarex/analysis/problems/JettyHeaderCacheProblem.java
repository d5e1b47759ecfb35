/*
 * Looks for wasted space in the String key arrays held by Jetty's ArrayTernaryTrie and, when the
 * waste is large enough, reports a smaller header cache size along with an estimated saving.
 * analyze first finds the secondary array-analysis entry rooted at the trie's _key field. It then
 * walks the sampled array ids in that entry's traces to collect length statistics and the highest
 * count of non-null slots, and from these derives a suggested size and a savings figure. Several
 * early returns drop the report when the arrays are not underused enough or the savings fall below
 * minOverhead. The text written depends on paidMode: either a generic teaser or full
 * Jetty-specific advice.
 */
package com.beltarex.analysis.problems;

import com.beltarex.analysis.AnalysisResult;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.HeapTrace;
import com.beltarex.analysis.Report;
import com.beltarex.collect.FieldPath;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.ObjectArrayRecord;
import com.beltarex.license.ProblemSink;
import com.beltarex.report.ReportHtmlFormatter;

import java.util.Iterator;
import java.util.List;

public final class JettyHeaderCacheProblem extends ReportBase {
   public JettyHeaderCacheProblem(HeapAnalysis heap, AnalysisResult arrayAnalysis, ReportHtmlFormatter formatter, long minSize, ProblemSink settings) {
      super(heap, arrayAnalysis, formatter, minSize, "arrays", settings, "Easy-to-fix problem found: underutilized Jetty HTTP Header Cache", "Easy-to-fix problem found: underutilized cache somewhere");
   }

   @Override
   protected final void analyze() {
      Report keyArrayEntry = null;
      // Takes the first secondary entry whose root is the _key field of ArrayTernaryTrie; the
      // break stops any later match from replacing it.
      Iterator<Report> iterator = this.analysis.secondaryEntries.iterator();

      while(iterator.hasNext()) {
         Report entry = iterator.next();
         if (entry.root instanceof FieldPath) {
            FieldPath fieldNode = (FieldPath)entry.root;
            if (fieldNode.classInfo.name.equals("org.eclipse.jetty.util.ArrayTernaryTrie") && fieldNode.getField().name.equals("_key")) {
               keyArrayEntry = entry;
               break;
            }
         }
      }

      if (keyArrayEntry == null) {
         return;
      }

      // The entry's weight is both the figure compared against minOverhead and the base of the
      // savings estimate.
      long totalSize = keyArrayEntry.weight;
      if (totalSize < this.minOverhead) {
         return;
      }

      // These sentinels stay unchanged if no sampled array has a positive length; the totalLength
      // check further down keeps them from being used in that case.
      int minLength = Integer.MAX_VALUE;
      int maxLength = Integer.MIN_VALUE;
      double totalLength = 0.0D;
      int maxUsedSlots = 0;
      int arrayCount = 0;
      // The payload is cast to a list of traces; each trace may carry an array of sampled object
      // ids, and a trace whose samples are null is skipped.
      Iterator<HeapTrace> traceIterator = ((List<HeapTrace>)keyArrayEntry.payload).iterator();

      while(traceIterator.hasNext()) {
         HeapTrace trace = traceIterator.next();
         int[] objectIds;
         if ((objectIds = trace.samples()) != null) {
            int idCount = objectIds.length;

            for(int idIndex = 0; idIndex < idCount; ++idIndex) {
               int objectId;
               HeapRecord object;
               // Zero ids are skipped, as are records that are not object arrays.
               if ((objectId = objectIds[idIndex]) != 0 && (object = this.heap.snapshot.getRecord(objectId)) instanceof ObjectArrayRecord) {
                  ObjectArrayRecord array = (ObjectArrayRecord)object;
                  int length = array.length;
                  // Zero-length arrays still count toward the average, but not toward minLength,
                  // maxLength or the slot count.
                  totalLength += length;
                  ++arrayCount;
                  if (length > 0) {
                     if (length < minLength) {
                        minLength = length;
                     }

                     if (length > maxLength) {
                        maxLength = length;
                     }

                     // Counts the non-zero element ids in this array; only the highest count
                     // across all arrays is kept.
                     int usedSlots = 0;

                     int[] elementIds = array.readIds();
                     int elementCount = elementIds.length;

                     for(int elementIndex = 0; elementIndex < elementCount; ++elementIndex) {
                        if (elementIds[elementIndex] != 0) {
                           ++usedSlots;
                        }
                     }

                     if (usedSlots > maxUsedSlots) {
                        maxUsedSlots = usedSlots;
                     }
                  }
               }
            }
         }
      }

      // A non-zero totalLength means at least one array had a positive length, so minLength and
      // maxLength hold real values from here on.
      if (arrayCount != 0 && totalLength != 0.0D) {
         double averageLength = totalLength / arrayCount;
         // Stops unless even the fullest array uses no more than half of the shortest array; for
         // example, minLength 512 with 300 used slots ends here because 300 > 256.
         if (maxUsedSlots > minLength / 2) {
            return;
         }

         // Suggested cache size: twice the largest number of used slots, but no less than 128
         int newCacheSize;
         // Stops when the suggestion exceeds the array length and all arrays share one length; for
         // example, length 100 everywhere with 30 used slots gives max(60, 128) = 128 > 100, so no
         // report is written.
         if ((newCacheSize = Math.max(maxUsedSlots << 1, 128)) > minLength && minLength == maxLength) {
            return;
         }

         // Scales the total by the fraction of the average length that the new size would remove,
         // then multiplies by four before the threshold test. For example, totalSize 1,000,000,
         // averageLength 512 and newCacheSize 200 give 1,000,000 * 312 / 512 = 609,375, which
         // becomes 2,437,500.
         long savings = (long)(totalSize * (averageLength - newCacheSize) / averageLength);
         if ((savings <<= 2) < this.minOverhead) {
            return;
         }

         // Records the savings before either form of the message is written.
         this.addOverheadLine(savings);
         StringBuilder message = (new StringBuilder("If you fix it, you will save about ")).append(formatBytes(savings));
         String savingsLine = message.append("<br>\n").toString();
         // Without paidMode, only the generic text and the savings line are written; the suggested
         // size is left out.
         if (!paidMode) {
            this.output.appendLine("We found a problem with the underutilized cache somewhere");
            this.output.appendLine("Such objects waste memory, and may also make GC performance worse.");
            this.output.appendLine(savingsLine);
            this.output.appendLine("This problem is extremely easy to fix, by making one JVM option change.");
            this.output.appendLine(paidModeAdvice);
            return;
         }

         // The full report names httpConfig.headerCacheSize with the suggested value, explains the
         // per-connection trie, lists the three arrays it holds, and ends with a reference to the
         // Jetty configuration documentation.
         message = (new StringBuilder("We found a problem with objects managed by the Jetty framework.")).append("<br>\n").append(savingsLine).append("<br>\n");
         message = message.append("To address this problem, you should set the").append("<br>\n").append(this.formatter.bigCode("httpConfig.headerCacheSize"));
         message = message.append(" Jetty property to the new value of ");
         message = message.append(ReportHtmlFormatter.highlight(Integer.toString(newCacheSize)));
         message = message.append("<br>\n");
         message = message.append("<br>\n").append("In more details:");
         message = message.append("<br>\n").append("This problem is due to under-utilized arrays referenced by");
         message = message.append("<br>\n").append("instances of ").append(this.formatter.classRef("org.eclipse.jetty.util.ArrayTernaryTrie")).append(" class.");
         message = message.append("<br>\n").append("These data structures are used to speed up parsing of HTTP headers.");
         message = message.append("<br>\n").append("One such object is created per each Jetty-managed network connection,");
         message = message.append("<br>\n").append("so the more connections you have, the more memory is wasted.");
         message = message.append("<br>\n");
         message = message.append("<br>\n").append("The problematic arrays managed by ").append(this.formatter.classRef("org.eclipse.jetty.util.ArrayTernaryTrie")).append(" are:");
         message = message.append("<br>\n").append(this.formatter.classRef("String[] ")).append(this.formatter.fieldRef("_key")).append(", ").append(this.formatter.classRef("Object[] ")).append(this.formatter.fieldRef("_value")).append(", ").append(this.formatter.classRef("char[] ")).append(this.formatter.fieldRef("_tree"));
         message = message.append("<br>\n");
         message = message.append("<br>\n").append("See ");
         output.appendLine(message.append(ReportHtmlFormatter.externalLink("https://www.eclipse.org/jetty/documentation/current/quick-start-configure.html", "An Introduction to Jetty Configuration", true)).append(" for more information about Jetty.").toString());
      }
   }
}
