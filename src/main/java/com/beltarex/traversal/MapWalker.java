package com.beltarex.traversal;

import com.beltarex.heap.HeapIndex;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.ObjectArrayRecord;
import com.beltarex.heap.ReferenceValue;
import java.util.function.Consumer;

final class MapWalker extends AbstractWalker implements PairWalker {
    private MapLayout layout2;
    private int cachedSize;

    MapWalker(MapLayout layout, InstanceRecord object, HeapValue[] fields) {
        super(object, fields, layout);
        this.layout2 = layout;
    }

    @Override
    public final int getSize() {
        HeapValue entriesValue;
        if (!((entriesValue = this.fields[this.layout2.entriesIndex]) instanceof ObjectArrayRecord)) {
            return 0;
        }
        ObjectArrayRecord entries = (ObjectArrayRecord)entriesValue;
        return entries.length;
    }

    @Override
    public final int getCapacity() {
        return this.cachedSize;
    }

    @Override
    public final void walk(PairPredicate predicate, Consumer consumer) {
        this.implSize = this.object.getSize();

        HeapValue tableValue;
        if ((tableValue = this.fields[this.layout2.tableIndex]) instanceof ObjectArrayRecord) {
            ObjectArrayRecord table = (ObjectArrayRecord) tableValue;

            this.accumulate(table);
            consumer.accept(table);
        }

        HeapValue entriesValue;
        if (!((entriesValue = this.fields[this.layout2.entriesIndex]) instanceof ObjectArrayRecord)) {
            return;
        }
        ObjectArrayRecord entries = (ObjectArrayRecord) entriesValue;

        this.cachedSize = entries.length;

        int id;
        this.accumulate(entries);
        consumer.accept(entries);
        int[] ids = entries.readIds();
        HeapIndex manager = entries.heapIndex;
        int index;
        int[] idArray = ids;
        int count = ids.length;
        for (index = 0; index < count; index++) {
            if ((id = idArray[index]) != 0) {
                InstanceRecord entry = (InstanceRecord) manager.getRecord(id);

                this.accumulate(entry);
                consumer.accept(entry);

                HeapValue[] entryFields = entry.readFields();
                HeapValue keySlot;
                keySlot = entryFields[this.layout2.keyIndex]; ReferenceValue key = (keySlot instanceof ReferenceValue) ? (ReferenceValue) keySlot : null;
                HeapValue valueSlot;
                valueSlot = entryFields[this.layout2.valueIndex]; ReferenceValue value = (valueSlot instanceof ReferenceValue) ? (ReferenceValue) valueSlot : null;
                if ((key != null || value != null) && !predicate.accept(key, value)) {
                    return;
                }
            }
        }
    }
}
