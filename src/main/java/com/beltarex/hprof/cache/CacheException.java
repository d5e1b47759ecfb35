/*
 * Exception for heap dump failures raised within the cache package.
 */
package com.beltarex.hprof.cache;

final class CacheException extends HeapDumpException {
    CacheException(String message) {
        super(message);
    }
}
