/*
 * Counts the threads in the heap dump whose names start with RxJava's RxCachedThreadScheduler-
 * prefix, and reports a possible thread leak when there are at least 200 of them. Each name comes
 * from the thread record's describeThread result, and threads with a null name are not counted. In
 * paidMode the message gives the count, the prefix and the SharedScheduler shutdown advice;
 * otherwise it gives a generic framework warning followed by paidModeAdvice.
 */
package com.beltarex.analysis.problems;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.heap.ThreadRecord;
import com.beltarex.license.ProblemSink;
import com.beltarex.report.ReportHtmlFormatter;

import java.util.Iterator;

public final class RxJavaThreadLeakProblem extends ReportBase {
   public RxJavaThreadLeakProblem(HeapAnalysis heap, ReportHtmlFormatter formatter, long minSize, ProblemSink settings) {
      // Passes null in place of an analysis result, since only the snapshot's thread records are
      // examined.
      super(heap, null, formatter, minSize, "", settings, "Preventable problem found: RxJava framework possibly leaking threads", "Preventable problem found: a framework leaking threads");
   }

   @Override
   protected final void analyze() {
      int threadCount = 0;
      // Visits every thread record in the snapshot's int-keyed map; iteration order does not
      // matter because only a count is kept.
      Int2ObjectOpenHashMap<ThreadRecord> threads = this.heap.snapshot.threads;
      Iterator<ThreadRecord> iterator = threads.values().iterator();

      while(iterator.hasNext()) {
         String threadName;
         if ((threadName = (String)iterator.next().describeThread(this.heap.snapshot).first) != null && threadName.startsWith("RxCachedThreadScheduler-")) {
            ++threadCount;
         }
      }

      // Nothing is written below 200 matching threads; for example, 199 threads produce no report,
      // while 200 do.
      if (threadCount >= 200) {
         // Only the paid message names RxJava and the fix; the other branch keeps the framework
         // unnamed.
         if (paidMode) {
            StringBuilder message = (new StringBuilder("We found a problem: a high number (")).append(threadCount).append(") of threads created by the RxJava framework.");
            message = message.append("<br>\nSuch threads have names starting with ").append("RxCachedThreadScheduler-");
            message = message.append("<br>\nIn the worst case, your app may keep creating (leak) such threads until it crashes");
            message = message.append("<br>\ndue to memory or OS limitations.");
            message = message.append("<br>\n");
            message = message.append("<br>\n").append("To address this problem, follow the recommendations in ");
            message = message.append(ReportHtmlFormatter.externalLink("https://articles.example/investigating-issue-with-too-many-threads-in-android-app", "this article", true));
            message = message.append("<br>\n").append("In short, you will need to change your code: add a call to");
            message = message.append("<br>\n").append(this.formatter.classRef("SharedScheduler"));
            message = message.append('.').append(this.formatter.methodRef("shutdown"));
            output.appendLine(message.append(" method in the right place.").toString());
         } else {
            StringBuilder message = (new StringBuilder("We found a problem: a high number of threads created by some framework.")).append("<br>\n").append("In the worst case, your app may keep creating (leak) more of such threads,");
            message = message.append("<br>\n").append("and this may eventually cause it to crash.");
            output.appendLine(message.append("<br>\n").append(paidModeAdvice).toString());
         }
      }
   }
}
