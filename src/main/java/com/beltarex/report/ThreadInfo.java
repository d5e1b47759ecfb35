/*
 * Thread id, display name quoted or UNKNOWN, and daemon text for reports.
 */
package com.beltarex.report;

final class ThreadInfo {
  final int id;
  final String name, daemon;

  ThreadInfo(int id, String name, String daemon) {
    this.id = id;
    this.name = name != null ? '\"' + name + '\"' : "UNKNOWN";
    this.daemon = daemon;
  }
}
