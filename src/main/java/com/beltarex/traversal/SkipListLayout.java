/*
 * Resolves, by field name, where the skip-list walker finds each field it reads in the map,
 * data-node and index-node classes, and creates SkipListWalker instances bound to this layout. The
 * constructor also derives baseHeader, a flag index that the walker uses to leave certain values
 * out of its count. It throws WalkException when the class shape fits neither form it accepts.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.FieldInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

final class SkipListLayout extends WalkerLayout {
    final int headIndex;

    final int keyIndex;
    final int valueIndex;
    final int nextIndex;

    final int nodeIndex;
    final int downIndex;
    final int rightIndex;
    final int baseHeader;

    // Constructor
    // -----------

    SkipListLayout(final ClassInfo mapCls, final ClassInfo nodeCls, final ClassInfo indexCls) throws WalkException {
        super(mapCls, nodeCls, indexCls);
        headIndex = mapCls.fieldIndex("head");
        keyIndex = nodeCls.fieldIndex("key");
        valueIndex = nodeCls.fieldIndex("value|val");
        nextIndex = nodeCls.fieldIndex("next");
        nodeIndex = indexCls.fieldIndex("node");
        downIndex = indexCls.fieldIndex("down");
        rightIndex = indexCls.fieldIndex("right");

        final FieldInfo[] staticFields;
        // Linear search for BASE_HEADER among classDef's static fields. When the field is absent,
        // fieldIndex ends equal to the array length.
        int fieldIndex = 0;

        for (final FieldInfo field : staticFields = classDef.getStaticFields()) {
            if (field.name.equals("BASE_HEADER")) {
                break;
            }
            fieldIndex++;
        }

        if (fieldIndex < staticFields.length) {
            final HeapValue baseHeader;
            // A present field whose value is not an instance record gives no flag index, so
            // construction fails.
            if (!((baseHeader = classDef.getStaticValues()[fieldIndex]) instanceof InstanceRecord)) {
                throw new WalkException("BASE_HEADER field cannot be resolved - truncated heap dump?");
            }

            this.baseHeader = ((InstanceRecord) baseHeader).flagIndex;
        } else {
            // Without BASE_HEADER, the resolved value field must be named val, and baseHeader then
            // defaults to 0.
            final FieldInfo valField = nodeCls.getField(valueIndex);

            if (!valField.name.equals("val")) {
                throw new WalkException("There is no 'BASE_HEADER' field or 'val' field - unrecognizable class structure");
            }
            this.baseHeader = 0;
        }
    }

    // Create walker instance
    // ----------------------

    @Override
    public final AbstractWalker createWalker(final InstanceRecord object, final HeapValue[] fields) {
        return new SkipListWalker(this, object, fields);
    }

}
