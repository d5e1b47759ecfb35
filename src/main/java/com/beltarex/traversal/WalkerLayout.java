/*
 * Base for per-class layouts that resolve field indices once and build a walker for each instance
 * through createWalker. markFieldsUsed sets fieldsUsed on each non-null class info it is given and
 * skips nulls.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

public abstract class WalkerLayout {
    final ClassInfo classDef;

    WalkerLayout(ClassInfo classDef, ClassInfo... usedClasses) {
        this.classDef = classDef;
        markFieldsUsed(usedClasses);
    }

    public abstract AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields);

    protected static void markFieldsUsed(ClassInfo... classInfos) {
        for (ClassInfo ci : classInfos) {
            if (ci != null) {
                ci.fieldsUsed = true;
            }
        }
    }
}
