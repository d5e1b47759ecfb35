package com.beltarex.hprof.cache;

/**
 * This exception or its subclasses is thrown if a heap dump cannot be analyzed, e.g.
 * if no class definitions are found in it
 */
public class HeapDumpException extends RuntimeException {
    public HeapDumpException(String message) {
        super(message);
    }

    public HeapDumpException(Throwable cause) {
        super(cause);
    }
}
