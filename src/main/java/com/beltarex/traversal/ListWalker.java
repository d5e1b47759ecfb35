/*
 * ChainWalker that reads its size through a counter object: the count field must reference an
 * instance whose value field holds an IntValue.
 */
package com.beltarex.traversal;

import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.IntValue;

final class ListWalker extends ChainWalker {
    private ListLayout layout;

    ListWalker(ListLayout layout, InstanceRecord object, HeapValue[] fields) {
        super(layout, object, fields, layout);
        this.layout = layout;
    }

    @Override
    public final int getSize() {
        HeapValue countValue;
        if ((countValue = this.fields[this.layout.countIndex]) instanceof InstanceRecord) {
            InstanceRecord counter = (InstanceRecord) countValue;

            HeapValue[] counterFields = counter.readFields();
            IntValue count;
            count = (IntValue)counterFields[this.layout.counterValueIndex];
            return count.value;
        }
        // When the count slot holds no instance, such as a null reference, the size is 0.
        return 0;
    }
}
