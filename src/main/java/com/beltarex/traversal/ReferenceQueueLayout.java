/*
 * Hash map layout with fixed field names for a table keyed by its referent field that also owns a
 * queue. It resolves the queue field on the map class and the head and lock fields on the queue
 * class.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

public final class ReferenceQueueLayout extends HashMapLayout {
    final int queueIndex;
    final int headIndex;
    final int lockIndex;
    final int queueNextIndex;

    ReferenceQueueLayout(ClassInfo classDef, ClassInfo entryClass, ClassInfo queueClass) {
        super(classDef, "size|elementCount", "table|elementData", 16, entryClass, "next", "referent", "value");
        this.queueIndex = classDef.fieldIndex("queue|referenceQueue");
        this.headIndex = queueClass.fieldIndex("head");
        // -1 when the queue class has no lock field.
        this.lockIndex = queueClass.findFieldIndex("lock").orElse(-1);
        this.queueNextIndex = entryClass.lastFieldIndex("next");
    }

    @Override
    public final AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new ReferenceQueueWalker(this, object, fields);
    }
}
