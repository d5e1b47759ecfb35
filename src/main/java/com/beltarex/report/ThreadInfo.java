package com.beltarex.report;

final class ThreadInfo {
  final int id;
  final String name, details;

  ThreadInfo(int id, String name, String details) {
    this.id = id;
    this.name = name != null ? '\"' + name + '\"' : "UNKNOWN";
    this.details = details;
  }
}
