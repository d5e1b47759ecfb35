/*
 * Drives the console progress line during heap analysis: the percentage comes from the
 * HeapAnalyzer. In debug mode the status text adds the dump file's statistics; otherwise the
 * status text is empty.
 */
package com.beltarex;

import com.beltarex.heap.HeapSnapshot;
import com.beltarex.license.ClientIdentity;
import com.beltarex.scan.HeapAnalyzer;

final class AnalysisMonitor extends ProgressReporter {
  private HeapAnalyzer analyzer;
  private HeapSnapshot heapDump;

  AnalysisMonitor(HeapAnalyzer analyzer, HeapSnapshot heapDump) {
    this.analyzer = analyzer;
    this.heapDump = heapDump;
  }

  @Override
  public int getProgress() {
    return analyzer.getProgress();
  }

  @Override
  public String getStatusText() {
    return ClientIdentity.isDebug() ? heapDump.dumpFile.describeStats() : "";
  }

}
