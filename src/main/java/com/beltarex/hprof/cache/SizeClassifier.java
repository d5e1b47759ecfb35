package com.beltarex.hprof.cache;

/**
 * Gives the generation (0..3) of an object. HPROF holds no generation data, so HeapDumpReader passes none.
 */
final class SizeClassifier {
    /**
     * Always 0, whatever the object id.
     */
    byte classify(long objectId) {
        return 0;
    }
}
