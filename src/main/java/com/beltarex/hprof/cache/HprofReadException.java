package com.beltarex.hprof.cache;

/**
 * Thrown when the heap dump file cannot be read: not an HPROF file, an unsupported id size, an I/O error.
 */
public class HprofReadException extends RuntimeException {
    /**
     * Unchecked, so read() callers need no throws clause.
     */
    public HprofReadException(String message) {
        super(message);
    }

    /**
     * The cause keeps the original I/O error.
     */
    public HprofReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
