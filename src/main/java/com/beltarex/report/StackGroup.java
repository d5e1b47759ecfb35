/*
 * Pairs the threads sharing one stack trace with that trace's formatted text.
 */
package com.beltarex.report;

import java.util.List;

final class StackGroup {

  final List<ThreadInfo> threads;
  final String stackTrace;

  StackGroup(List<ThreadInfo> threadInfos, String stackDump) {
    threads = threadInfos;
    stackTrace = stackDump;
  }
}
