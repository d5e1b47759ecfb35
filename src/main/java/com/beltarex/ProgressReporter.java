/*
 * Base for console progress monitors: each update rewrites the same stderr line using '\r', and
 * finish ends that line before later output.
 */
package com.beltarex;

import com.beltarex.license.MonitorThread;

abstract class ProgressReporter extends MonitorThread {

  @Override
  public final void update(int progress, String statusText) {
    System.err.print('\r');
    System.err.print(progress + "%");
    if (statusText != null) {
      System.err.print(" " + statusText);
    }
  }

  @Override
  public final void finish() {
    super.finish();
    System.err.println('\r');
  }
}
