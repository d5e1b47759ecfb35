/*
 * Chain layout for a queue whose count field holds a counter object rather than an int. It uses
 * the fixed field names count, head, item and next with no sentinel class. It also keeps the
 * counter class's value index for ListWalker.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

final class ListLayout extends ChainLayout {
    int counterValueIndex;

    ListLayout(ClassInfo queueClass, ClassInfo nodeClass, ClassInfo counterClass) {
        super(queueClass, "count", "head", nodeClass, "item", "next", null);

        markFieldsUsed(nodeClass);

        this.counterValueIndex = counterClass.fieldIndex("value");
    }

    @Override
    public final AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new ListWalker(this, object, fields);
    }
}
