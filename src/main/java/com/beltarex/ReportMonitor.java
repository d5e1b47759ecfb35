/*
 * Console progress for report rendering, with the percentage taken from the HeapReport being
 * rendered.
 */
package com.beltarex;

import com.beltarex.report.HeapReport;

final class ReportMonitor extends ProgressReporter {
  private HeapReport report;

  ReportMonitor(HeapReport report) {
    this.report = report;
  }

  @Override
  public int getProgress() {
    return report.getProgress();
  }
}
