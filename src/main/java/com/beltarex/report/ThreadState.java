/*
 * Thread states with display labels; their declaration order sets the ordinals ThreadReport uses
 * for counts and buckets.
 */
package com.beltarex.report;

enum ThreadState {
  RUNNING("Running"),
  THREAD_SLEEP("Sleeping"),
  WAITING_ON_IO("Waiting on I/O"),
  OBJ_WAIT("Waiting in Object.wait()"),
  PARKED("Parked");

  final String description;

  ThreadState(String description) {
    this.description = description;
  }
}
