/*
 * Explains an OutOfMemoryError that occurred even though the dump shows much garbage or at least 2
 * GB of free heap. analyze returns early unless jvmInfo reports a thrown OOM and a positive Java
 * version. It then builds two candidate explanations: app threads running native code, and free
 * space left below the maximum heap size. The thread candidate is kept only when the collector and
 * version do not rule it out, garbage is at least 8 percent, and the top frame is not a wait-like
 * call. If neither candidate survives, nothing is written; otherwise the paid report weighs the
 * two against each other, drops the weaker one, and writes a summary followed by details for each
 * remaining candidate.
 */
package com.beltarex.analysis.problems;

import com.beltarex.analysis.GcType;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.JvmInfo;
import com.beltarex.heap.ThreadRecord;
import com.beltarex.license.ProblemSink;
import com.beltarex.report.ReportHtmlFormatter;
import com.beltarex.report.ThreadReport;

import java.util.ArrayList;
import java.util.List;

public final class UnusualOomProblem extends ReportBase {
   /**
    * Supplies nativeRunningThreads, the list that is filtered below.
    */
   private final ThreadReport threadReport;

   public UnusualOomProblem(HeapAnalysis heap, ThreadReport threadReport, ReportHtmlFormatter formatter, long minSize, ProblemSink settings) {
      super(heap, null, formatter, minSize, "", settings, "Preventable problem found: unusual type of OutOfMemoryError", "Preventable problem found: unusual type of OutOfMemoryError");
      this.threadReport = threadReport;
   }

   @Override
   protected final void analyze() {
      JvmInfo jvmInfo;
      // There is nothing to explain unless the dump records a thrown OOM.
      if (!(jvmInfo = this.heap.jvmInfo()).oomThrown) {
         return;
      }

      // A non-positive version ends the check, since the collector rule below compares against
      // version numbers.
      if (jvmInfo.javaVersion <= 0) {
         return;
      }

      // With these collectors, threads running native code are not considered a cause of the OOM
      boolean nativeThreadsIgnored = jvmInfo.gcType == GcType.ZGC && jvmInfo.javaVersion >= 17 || jvmInfo.gcType == GcType.SGC && jvmInfo.javaVersion >= 11 || jvmInfo.gcType == GcType.G1 && jvmInfo.javaVersion >= 22;
      long maxHeapSize = jvmInfo.maxHeapSize;
      long usedHeapSize = this.heap.totalBytes();
      long garbageSize = this.heap.garbageBytes();
      // Garbage as a truncated whole percentage of used heap; for example, 100 MB of garbage in
      // 1,000 MB used gives 10, which passes the 8 percent floor, while 79 MB gives 7 and drops
      // the thread candidate.
      int garbagePercent = (int)((double)garbageSize / usedHeapSize * 100.0D);
      List<ThreadRecord> nativeThreads;
      if (nativeThreadsIgnored) {
         nativeThreads = null;
      } else if (garbagePercent < 8) {
         nativeThreads = null;
      } else {
         List<ThreadRecord> runningThreads;
         if ((runningThreads = this.threadReport.nativeRunningThreads).isEmpty()) {
            nativeThreads = null;
         } else {
            List<ThreadRecord> filteredThreads = new ArrayList<>();

            for (ThreadRecord thread : runningThreads) {
               String topMethodName;
               // Keeps threads whose top frame name does not start with wait, epollWait, accept,
               // socketAccept, sleep, park or unpark; because matching is by prefix, a name such
               // as parkNanos is excluded as well.
               if (!(topMethodName = thread.frames[0].methodName).startsWith("wait") && !topMethodName.startsWith("epollWait") && !topMethodName.startsWith("accept") && !topMethodName.startsWith("socketAccept") && !topMethodName.startsWith("sleep") && !topMethodName.startsWith("park") && !topMethodName.startsWith("unpark")) {
                  filteredThreads.add(thread);
               }
            }

            // An empty result becomes null, so later steps only need to test for null.
            nativeThreads = filteredThreads.size() == 0 ? null : filteredThreads;
         }
      }

      // Free heap space is only taken into account when it is at least 2 GB
      long unusedHeapSize;
      // For example, a maximum of 8 GB with 5 GB used leaves 3 GB, which is kept, while 1.5 GB
      // left gives -1; a maxHeapSize of zero or less also gives -1.
      long freeSpace = maxHeapSize <= 0L ? -1L : (unusedHeapSize = maxHeapSize - usedHeapSize) < 2147483648L ? -1L : unusedHeapSize;
      if (nativeThreads == null && freeSpace <= 0L) {
         return;
      }

      // Without paidMode, the possible reasons stay hidden behind a short teaser.
      if (!paidMode) {
         StringBuilder message = (new StringBuilder("We found that your app crashed with OutOfMemoryError of unusual type,")).append("<br>\n").append("and we may have an explanation for that.");
         output.appendLine(message.append("<br>\n").append(paidModeAdvice).toString());
         return;
      }

      // The whole used heap is reported as this problem's overhead.
      this.overhead = this.heap.totalBytes();
      // Garbage more than eight times the free space discards the free-space candidate; for
      // example, 1 GB of garbage against 3 GB free keeps it, since 1 GB is not above 24 GB.
      if (nativeThreads != null && garbageSize > freeSpace << 3) {
         freeSpace = -1L;
      }

      // Free space more than eight times the garbage discards the thread candidate; for example, 3
      // GB free against 100 MB of garbage drops the threads, since 3 GB exceeds 800 MB.
      if (freeSpace > garbageSize << 3 && nativeThreads != null) {
         nativeThreads = null;
      }

      String garbageText = this.formatter.formatSize(garbageSize);
      String freeSpaceText = this.formatter.formatSize(freeSpace);
      String summary;
      // Picks one of three summaries by which candidates survived; the last branch is reached only
      // when nativeThreads is null, which here happens only if freeSpace passed the earlier
      // positive check or exceeded eight times the garbage.
      if (nativeThreads != null && freeSpace > 0L) {
         StringBuilder message = (new StringBuilder("We found a problem: your app crashed with OOM, but the heap dump contains")).append("<br>\n").append(garbageText).append(" of garbage objects, and ").append(freeSpaceText).append(" of free space is available on the heap.");
         message = message.append("<br>\n").append("This does not look normal: the JVM should have been able to clean up the garbage and/or");
         message = message.append("<br>\n").append("use the available free space to allocate the object.");
         summary = message.append("<br>\n").toString();
      } else if (nativeThreads != null) {
         StringBuilder message = (new StringBuilder("We found a problem: your app crashed with OutOfMemoryError, but the heap dump contains")).append("<br>\n").append(garbageText).append(" of garbage objects. This is not normal, because before throwing");
         message = message.append("<br>\n").append("an OutOfMemoryError, the JVM should have tried to clean up all the garbage.");
         summary = message.append("<br>\n").toString();
      } else {
         StringBuilder message = (new StringBuilder("We found a problem: your app crashed with OOM, but ")).append(freeSpaceText);
         message = message.append("<br>\n").append(" of free space is available on the heap. This does not look normal, because");
         message = message.append("<br>\n").append("(unless the object to allocate is very big) the JVM should have been able to use that space.");
         summary = message.append("<br>\n").toString();
      }

      String details = "";
      if (nativeThreads != null) {
         // Sizes the builder at 40 characters per thread as a starting capacity; it grows as
         // needed.
         StringBuilder threadList = new StringBuilder(nativeThreads.size() * 40);

         for (ThreadRecord thread : nativeThreads) {
            // Each entry shows the thread name from describeThread and the formatted top frame.
            threadList.append("Name: ").append(ReportHtmlFormatter.highlight((String)thread.describeThread(this.heap.snapshot).first));
            threadList.append("<br>\n");
            threadList.append("Top method: ").append(thread.frames[0].format(this.formatter));
            threadList.append("<br>\n");
            threadList.append("<br>\n");
         }

         details = details + "A possible reason for OOM in presence of garbage: " + nativeThreads.size() + " app thread(s) running native code.";
         details = details + "<br>\n";
         details = details + "<br>\n" + "Such threads may, in effect, block the GC if the native code that they run needs access";
         details = details + "<br>\n" + "to objects (typically arrays) in the JVM heap memory. When native code reads or writes";
         details = details + "<br>\n" + "such arrays (it is in a \"critical region\" in the JVM terminology), the addresses of these";
         details = details + "<br>\n" + "arrays need to be stable. In other words, objects cannot be moved around in memory, which";
         details = details + "<br>\n" + "means that the GC cannot be done. The mechanism that prevents GC from occurring while native";
         details = details + "<br>\n" + "code is in a critical region, is called GCLocker.";
         details = details + "<br>\n";
         details = details + "<br>\n" + "To verify this theory, please search your gc.log for the \"GCLocker\" word. For example,";
         details = details + "<br>\n" + "there may be some lines containing \"GCLocker Initiated GC\".";
         details = details + "<br>\n";
         details = details + "<br>\n" + "Suspicious threads:";
         details = details + "<br>\n" + threadList;
         details = details + "<br>\n" + "For more information about this problem and tips on fixing it, see ";
         details = details + ReportHtmlFormatter.externalLink("https://vendor.example/a-heap-dump-from-outofmemoryerror-contains-lots-of-garbage-how-can-it-happen", "this article.", true);
      }

      if (freeSpace > 0L) {
         String garbageNote;
         // The garbage note is left out when garbage is below the smaller of 10,485,760 bytes and
         // three quarters of one percent of the heap; for example, a heap of 1,000,000,000 bytes
         // sets that limit at 7,500,000 bytes.
         if (garbageSize < Math.min(10485760L, this.heap.totalBytes() * 3L / 4L / 100L)) {
            garbageNote = "";
         } else {
            garbageNote = "However, there is " + garbageText + " of garbage objects on the heap, and the JVM normally";
            garbageNote = garbageNote + "<br>\n" + "should have cleaned it up before attempting to allocate an object.";
            garbageNote = garbageNote + "<br>\n";
         }

         details = details + "Possible reasons for an OOM when free heap space is available:";
         details = details + "<br>\n" + "1. The object to allocate (usually it's an array) is larger than the available space.";
         // When present, the garbage note sits between the first and second reasons.
         details = details + "<br>\n" + garbageNote + "2. The app tried to allocate an array that's longer (by number of elements) than the JVM limit,";
         details = details + "<br>\n" + "which is typically slightly less than Integer.MAX_VALUE. Such an array cannot be allocated";
         details = details + "<br>\n" + "no matter how much free space is available. In that case, the JVM log should end with";
         details = details + "<br>\n" + "\"java.lang.OutOfMemoryError: Requested array size exceeds VM limit\".";
      }

      // Writes the summary first, then the thread details and free-space details in that order,
      // separated from the summary by one line break.
      StringBuilder message = (new StringBuilder()).append(summary);
      message = message.append("<br>\n").append(details);
      output.appendLine(message.toString());
   }
}
