/*
 * Console progress for reading the heap dump: the percentage comes from the HeapDumpReader. The
 * status text shows how many objects were read since the previous status call, plus reader details
 * in debug mode.
 */
package com.beltarex;

import com.beltarex.hprof.cache.HeapDumpReader;
import com.beltarex.license.ClientIdentity;

final class HeapReadMonitor extends ProgressReporter {
  private HeapDumpReader heapReader;
  private int lastObjectCount = 0;

  HeapReadMonitor(HeapDumpReader heapReader) {
    this.heapReader = heapReader;
  }

  @Override
  public int getProgress() {
    return heapReader.getProgress();
  }

  @Override
  public String getStatusText() {
    int objectCount = this.heapReader.getObjectCount();
    // If nothing has been counted yet, or the count is negative, a run of spaces blanks the status
    // area and lastObjectCount is left unchanged.
    if (this.lastObjectCount == 0 && objectCount == 0 || objectCount < 0) {
      return "                                                                 ";
    } else {
      int increment = objectCount - lastObjectCount;
      lastObjectCount = objectCount;
      String text = "(" +
          increment + " objects/sec)";
      if (ClientIdentity.isDebug()) {
        text += " " + heapReader.getStatusText();
      }
      return text;
    }
  }

}
