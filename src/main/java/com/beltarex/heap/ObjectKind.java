package com.beltarex.heap;

/**
 * The kinds of GC roots; the highest ordinal is the primary root of an object.
 */
public enum ObjectKind {
    /**
     * Order matters: moving a constant changes which root is taken as primary.
     */
    UNKNOWN("Unknown"),
    STICKY_CLASS("Sticky class"),
    MONITOR_USED("Busy monitor"),
    THREAD_BLOCK("Thread block"),
    NATIVE_STACK("Native stack"),
    THREAD_OBJECT("Thread object"),
    JNI_GLOBAL("JNI global"),
    JNI_LOCAL("JNI local"),
    JAVA_LOCAL("Java local"),
    JAVA_STATIC("Java static");

    private final String label;

    ObjectKind(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
