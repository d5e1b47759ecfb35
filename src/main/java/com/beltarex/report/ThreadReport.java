/*
 * Groups a heap snapshot's threads by identical stack trace, classifies each group by its top
 * frame, and orders the groups for display, placing an OutOfMemoryError group first. The
 * constructor does all of this work, filling groups, stateCounts and nativeRunningThreads and
 * remembering the OOM thread, while the getters only return that state. describeOomThread later
 * rescans the snapshot references to attach each local variable of that thread to its frame.
 */
package com.beltarex.report;

import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.ObjectReference;
import com.beltarex.heap.Reference;
import com.beltarex.heap.ReferenceValue;
import com.beltarex.heap.StackFrame;
import com.beltarex.heap.ThreadRecord;
import com.beltarex.license.ReportNode;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ThreadReport {
  /**
   * Holds one thread per group, its first, for groups that are RUNNING with a native top frame.
   */
  public final List<ThreadRecord> nativeRunningThreads = new ArrayList<>();
  private final HeapAnalysis analysis;
  private final List<StackGroup> groups;
  /**
   * First thread of the OutOfMemoryError group, or null when there is none.
   */
  private final ThreadRecord oomThread;
  /**
   * Indexed by ThreadState ordinal and counting threads rather than groups; a group of 5 parked
   * threads adds 5 to the PARKED slot.
   */
  private final int[] stateCounts = new int[ThreadState.values().length];

  ThreadReport(HeapAnalysis analysis, ReportHtmlFormatter formatter) {
    this.analysis = analysis;
    Int2ObjectOpenHashMap<ThreadRecord> threadIndex = this.analysis.snapshot.threads;
    // Group threads that have identical stack traces
    List<List<ThreadRecord>> threadsGroupedByStack = new ArrayList<>();
    // A copy of the snapshot's threads, consumed by the grouping loop so the snapshot map stays
    // intact.
    ArrayList<ThreadRecord> remainingThreads = new ArrayList<>(threadIndex.values());
    while (!remainingThreads.isEmpty()) {
      List<ThreadRecord> stacksOfGivenType = new ArrayList<>(2);
      // The first remaining thread seeds the group and acts as its representative: later steps
      // read only its frames.
      ThreadRecord mainThread = remainingThreads.remove(0);
      stacksOfGivenType.add(mainThread);
      StackFrame[] stackTrace = mainThread.frames;
      // Two stacks match only if they have the same length and equal frames at every position.
      for (int i = 0; i < remainingThreads.size(); i++) {
        StackFrame[] otherTrace = remainingThreads.get(i).frames;
        boolean sameStack = true;
        if (otherTrace.length != stackTrace.length) {
          sameStack = false;
        } else {
          for (int k = 0; k < otherTrace.length; k++) {
            if (!otherTrace[k].equals(stackTrace[k])) {
              sameStack = false;
              break;
            }
          }
        }
        // Removing at i shifts the next thread into slot i, so i is decremented to visit it.
        if (sameStack)stacksOfGivenType.add(remainingThreads.remove(i--));
      }
      threadsGroupedByStack.add(stacksOfGivenType);
    }

    // Six buckets, one more than there are states: slot 0 holds RUNNING, slot 1 deep PARKED or
    // OBJ_WAIT stacks, and slot ordinal plus 1 the rest, so THREAD_SLEEP lands in 2 and a shallow
    // PARKED stack in 5.
    List<List<ThreadRecord>>[] typeToStacks =
        new List[ThreadState.values().length + 1];
    for (int i = 0; i < typeToStacks.length; i++) typeToStacks[i] = new ArrayList<>();
    for (List<ThreadRecord> stacksOfGivenType : threadsGroupedByStack) {
      ThreadRecord mainThread = stacksOfGivenType.get(0);
      // Classification reads only the top frame, so every thread must have at least one frame.
      StackFrame topFrame = mainThread.frames[0];
      String className = topFrame.className;
      String methodName = topFrame.methodName;
      // Any class name ending in the Netty epoll Native name, even under an extra package prefix,
      // is treated as that class.
      if (className.endsWith("io.netty.channel.epoll.Native"))
        className = "io.netty.channel.epoll.Native";
      ThreadState threadState;
      // Only the listed blocking calls yield a non-running state; any other top frame, or another
      // method of a listed class such as Thread.yield, counts as RUNNING.
      switch (className) {
        case "sun.misc.Unsafe":
        case "jdk.internal.misc.Unsafe":
          threadState =
              (methodName.equals("park") || methodName.equals("unpark"))
                  ? ThreadState.PARKED
                  : ThreadState.RUNNING;
          break;
        case "sun.nio.ch.EPoll":
        case "sun.nio.ch.EPollArrayWrapper":
        case "io.netty.channel.epoll.Native":
          threadState =
              (methodName.equals("wait")
                      || methodName.equals("epollWait")
                      || methodName.equals("epollWait0"))
                  ? ThreadState.WAITING_ON_IO
                  : ThreadState.RUNNING;
          break;
        case "sun.nio.ch.ServerSocketChannelImpl":
        case "sun.nio.ch.Net":
          threadState =
              (methodName.equals("accept") || methodName.equals("accept0"))
                  ? ThreadState.WAITING_ON_IO
                  : ThreadState.RUNNING;
          break;
        case "java.net.PlainSocketImpl":
          threadState =
              (methodName.equals("socketAccept") || methodName.equals("accept"))
                  ? ThreadState.WAITING_ON_IO
                  : ThreadState.RUNNING;
          break;
        case "java.lang.Object":
          threadState =
              methodName.equals("wait") ? ThreadState.OBJ_WAIT : ThreadState.RUNNING;
          break;
        case "java.lang.Thread":
          threadState =
              methodName.equals("sleep") ? ThreadState.THREAD_SLEEP : ThreadState.RUNNING;
          break;
        default:
          threadState = ThreadState.RUNNING;
      }
      // Adds the whole group's size, so the counts sum to the number of threads.
      stateCounts[threadState.ordinal()] += stacksOfGivenType.size();
      if (threadState == ThreadState.RUNNING && isTopFrameNative(mainThread)) {
        nativeRunningThreads.add(mainThread); // Always report native RUNNING threads
      }
      // A PARKED stack deeper than 16 frames or an OBJ_WAIT stack deeper than 8 goes to slot 1; a
      // 10-frame parked stack goes to slot 5.
      StackFrame[] mainThreadStackFrames = mainThread.frames;
      // Deep parked and Object.wait() stacks go right after the running ones
      typeToStacks[
              threadState == ThreadState.RUNNING
                  ? 0
                  : threadState == ThreadState.PARKED
                          && mainThreadStackFrames.length > 16
                      ? 1
                      : threadState == ThreadState.OBJ_WAIT
                              && mainThreadStackFrames.length > 8
                          ? 1
                          : threadState.ordinal() + 1]
          .add(stacksOfGivenType);
    }
    // Within each bucket, groups sort descending by thread count times stack depth: 3 threads with
    // 20 frames (60) come before 10 threads with 5 frames (50).
    for (List<List<ThreadRecord>> stacksOfGivenType : typeToStacks) {
      Collections.sort(stacksOfGivenType,
          (t1, t2) -> t2.size() * t2.get(0).frames.length - t1.size() * t1.get(0).frames.length);
    }

    // Now move native threads on top
    List<List<ThreadRecord>> runningStacks = typeToStacks[0];
    // Moving a native group from i down to firstNonNativeIndex shifts only already-visited groups
    // right, so none is skipped and both kinds keep their sorted order.
    int firstNonNativeIndex = 0;
    for (int i = 0; i < runningStacks.size(); i++) {
      List<ThreadRecord> stack = runningStacks.get(i);
      if (isTopFrameNative(stack.get(0))) {
        runningStacks.add(firstNonNativeIndex, runningStacks.remove(i));
        firstNonNativeIndex++;
      }
    }

    // The list is reused for the final display order.
    threadsGroupedByStack.clear();

    int nThreads = this.analysis.snapshot.threads.size();
    // With more than 50 threads, each group holding more than a fifth of them moves ahead of every
    // bucket; with 200 threads a group of 41 goes first, while one of 40 stays in its bucket.
    if (nThreads > 50) {
      int largeGroupSize = nThreads / 5;
      for (List<List<ThreadRecord>> stacksOfGivenType : typeToStacks) {
        for (int i = 0; i < stacksOfGivenType.size(); i++) {
          List<ThreadRecord> stackGroup = stacksOfGivenType.get(i);
          if (stackGroup.size() > largeGroupSize) {
            threadsGroupedByStack.add(stackGroup);
            stacksOfGivenType.remove(i);
            i--;
          }
        }
      }
    }
    // The remaining groups follow bucket by bucket: running, deep waits, then sleeping, I/O,
    // Object.wait and parked.
    for (List<List<ThreadRecord>> stacksOfGivenType : typeToStacks) {
      threadsGroupedByStack.addAll(stacksOfGivenType);
    }

    groups = new ArrayList<>(threadsGroupedByStack.size());
    ThreadRecord oomThreadLocal = null;
    for (List<ThreadRecord> stack : threadsGroupedByStack) {
      List<ThreadInfo> threads = new ArrayList<>();
      for (ThreadRecord thread : stack) threads.add(toThreadInfo(thread));
      // Names are quoted, or UNKNOWN when missing; since the quote character sorts before letters,
      // UNKNOWN threads come after all named ones.
      Collections.sort(threads, (t1, t2) -> t1.name.compareTo(t2.name));
      // The representative's frames stand for the whole group.
      StackFrame[] frames = stack.get(0).frames;
      StringBuilder sb = new StringBuilder(80 * frames.length);
      for (StackFrame frame : frames) sb.append(frame.format(formatter)).append(formatter.newline());
      // Removes the final character, which belongs to the separator appended after the last frame.
      sb.deleteCharAt(sb.length() - 1);
      String stackText = sb.toString();
      StackGroup stackGroup = new StackGroup(threads, stackText);
      // An OutOfMemoryError group goes to the front; if several exist, each later one is put in
      // front and becomes the OOM thread.
      if (frames[0].className.equals("java.lang.OutOfMemoryError")) {
        groups.add(0, stackGroup);
        oomThreadLocal = stack.get(0);
      } else {
        groups.add(stackGroup);
      }
    }
    oomThread = oomThreadLocal;
  }

  /**
   * Returns the array itself, not a copy.
   */
  public final int[] getStateCounts() {
    return stateCounts;
  }

  public final List<StackGroup> getGroups() {
    return groups;
  }

  public final ReportNode describeOomThread(ReportHtmlFormatter formatter) {
    // Without an OutOfMemoryError group there is nothing to describe, so callers get null.
    if (oomThread == null) {
      return null;
    }
    ThreadRecord thread = this.oomThread;
    HeapSnapshot snapshot = analysis.snapshot;
    int threadSerial = thread.serialNumber;
    // One list per frame of the thread, created only for frames that receive at least one local.
    List<HeapRecord>[] localVarsPerFrame = new List[thread.frames.length];
    // Scans every snapshot reference, keeping object references of this thread that resolve and
    // name a frame; a frameIndex past the thread's frames would throw.
    for (Reference reference : snapshot.references) {
      if (!(reference instanceof ObjectReference)) {
        continue;
      }
      ObjectReference objectReference = (ObjectReference) reference;
      if (objectReference.threadSerial != threadSerial) {
        continue;
      }
      ReferenceValue value = objectReference.resolve(snapshot);
      if (value == null || objectReference.frameIndex < 0) {
        continue;
      }
      int frame = objectReference.frameIndex;
      List<HeapRecord> records = localVarsPerFrame[frame];
      if (records == null) {
        records = new ArrayList<>(2);
        localVarsPerFrame[frame] = records;
      }
      // The resolved value is cast, so only heap records are expected here.
      records.add((HeapRecord) value);
    }
    StackFrame[] frames = thread.frames;
    // Slot 2i holds frame i's text and slot 2i+1 its locals, left null when it has none; 3 frames
    // give 6 slots, with frame 1's locals in slot 3.
    String[] frameLines =
        new String[frames.length << 1]; // for each stack frame, there are two strings to report
    // j moves once after the frame line and once more after the optional locals, keeping the
    // pairing even when a slot stays null.
    for (int i = 0, j = 0; i < frames.length; i++) {
      StackFrame frame = frames[i];
      frameLines[j++] = frame.format(formatter);
      if (localVarsPerFrame != null && localVarsPerFrame[i] != null) {
        StringBuilder sb = new StringBuilder(80 * localVarsPerFrame[i].size());
        for (HeapRecord value : localVarsPerFrame[i]) {
          // Each local is placed in the right column and followed by two line breaks.
          sb.append(formatter.rightColumnTab())
              .append(analysis.valueFormatter.describe(value, formatter))
              .append(formatter.newline())
              .append(formatter.newline());
        }
        frameLines[j] = sb.toString();
      }
      j++;
    }
    return new ReportNode(toThreadInfo(thread), frameLines);
  }

  /**
   * Reads only the first frame, which this class treats as the top of the stack.
   */
  private static boolean isTopFrameNative(ThreadRecord threadRecord) {
    StackFrame topFrame = threadRecord.frames[0];
    return topFrame.isNativeMethod();
  }

  /**
   * The first value from describeThread becomes the name and the second the daemon text; both must
   * be strings or the casts fail.
   */
  private ThreadInfo toThreadInfo(ThreadRecord thread) {
    ReportNode reportNode = thread.describeThread(analysis.snapshot);
    return new ThreadInfo(thread.serialNumber, (String) reportNode.first, (String) reportNode.second);
  }
}
