package com.beltarex.hprof.cache;

/**
 * Thrown when the JVM has too little memory left for the file cache.
 */
final class InsufficientMemoryException extends HprofReadException {
    /**
     * Callers catching HprofReadException also catch this one.
     */
    InsufficientMemoryException(String message) {
        super(message);
    }
}
