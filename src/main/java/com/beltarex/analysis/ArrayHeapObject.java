/*
 * Per-class statistics for arrays and collections: a container category, an element total and
 * per-shape counts and sizes, which ClusterStats later sums for one category.
 */
package com.beltarex.analysis;

import com.beltarex.heap.ClassInfo;

public final class ArrayHeapObject extends HeapObject {
    public ContainerKind containerKind;
    public int elementCount;
    public int[] kindCounts;
    public long[] kindSizes;

    // Construct array-specific heap object
    public ArrayHeapObject(ClassInfo classInfo, ContainerKind containerKind) {
        super(classInfo);
        // Both arrays get one slot per ShapeKind and are indexed by ordinal, matching the loop
        // over ShapeKind.values() in ClusterStats.
        this.kindCounts = new int[ShapeKind.values().length];
        this.kindSizes = new long[ShapeKind.values().length];
        this.classInfo.tracked = true;
        this.containerKind = containerKind;
    }
}
