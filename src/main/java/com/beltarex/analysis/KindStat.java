/*
 * Immutable record of one class's overhead and object count for one shape kind, produced and
 * sorted by ClusterStats.
 */
package com.beltarex.analysis;

import com.beltarex.heap.ClassInfo;

public final class KindStat {
    public final long overhead;
    public final ShapeKind kind;
    public final int objCount;
    public final ClassInfo classInfo;

    // Record stats per shape kind and class
    KindStat(long overhead, ShapeKind kind, int objCount, ClassInfo classInfo) {
        this.overhead = overhead;
        this.kind = kind;
        this.objCount = objCount;
        this.classInfo = classInfo;
    }

    // Formats values into readable representation
    @Override
    public final String toString() {
        // Gives text such as Kind = sparse,  className = Foo, ovhd = 120, nObjs = 3. The kind is
        // rendered through ShapeKind.toString.
        return new StringBuilder("Kind = ")
                .append(this.kind)
                .append(",  className = ")
                .append(this.classInfo.name)
                .append(", ovhd = ")
                .append(this.overhead)
                .append(", nObjs = ")
                .append(this.objCount)
                .toString();
    }
}
