/*
 * Walks a skip list from a heap image: the head index, every index level reached through right and
 * down links, then the base list of data nodes. Each record goes to a visitor, and each key/value
 * pair of a counted node goes to a predicate. getSize counts the same data nodes without visiting
 * anything and caches the result in count, which walk also fills, so a later getSize after a
 * complete walk needs no rescan. Capacity is not tracked and is reported as -1.
 */
package com.beltarex.traversal;

import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.ReferenceValue;

import java.util.function.Consumer;

final class SkipListWalker extends AbstractWalker implements PairWalker {
    /**
     * -1 means not yet computed; walk sets it back to -1 when it stops early.
     */
    private int count = -1;

    SkipListWalker(final SkipListLayout layout, final InstanceRecord object, final HeapValue[] fields) {
        super(object, fields, layout);
        this.layout = layout;
    }

    @Override
    public final int getSize() {
        if (count >= 0) {
            return count;
        }
        count = 0;

        final HeapValue headField;

        // A missing head, head node or first data node each mean an empty list and a size of 0.
        if (!((headField = object.readFields()[layout.headIndex]) instanceof InstanceRecord)) {
            return count;
        }

        final InstanceRecord head = (InstanceRecord) headField;
        final HeapValue nodeField;

        if (!((nodeField = head.readFields()[layout.nodeIndex]) instanceof InstanceRecord)) {
            return count;
        }

        final InstanceRecord node = (InstanceRecord) nodeField;
        HeapValue firstField;

        if (!((firstField = node.readFields()[layout.nextIndex]) instanceof InstanceRecord)) {
            return count;
        }

        InstanceRecord first = (InstanceRecord) firstField;
        HeapValue[] values;

        // Leading nodes with a null value are skipped before counting starts.
        while ((values = first.readFields())[layout.valueIndex] == null) {
            if (!((firstField = values[layout.nextIndex]) instanceof InstanceRecord)) {
                return count;
            }
            first = (InstanceRecord) firstField;
        }

        while (true) {
            values = first.readFields();
            final HeapValue valField;

            if ((valField = values[layout.valueIndex]) != null && valField instanceof InstanceRecord) {
                final HeapRecord valRef = (HeapRecord) valField;

                // A value whose flag index equals the node's own or baseHeader is not counted.
                // Example: three nodes with distinct value records count as 3, but if one node's
                // value shares that node's flag index, the result is 2.
                if (valRef.flagIndex != first.flagIndex && valRef.flagIndex != layout.baseHeader) {
                    count++;
                }
            }

            if (!((firstField = values[layout.nextIndex]) instanceof InstanceRecord)) {
                return count;
            }
            first = (InstanceRecord) firstField;
        }
    }

    @Override
    public final int getCapacity() {
        return -1;
    }

    @Override
    public final void walk(final PairPredicate pred, final Consumer visitor) {
        // set implSize
        implSize = object.getSize();
        // Counting restarts at 0, so after a full walk count matches what getSize would compute.
        count = 0;

        // find head
        final HeapValue headField;

        if (!((headField = object.readFields()[layout.headIndex]) instanceof InstanceRecord)) {
            return;
        }

        final InstanceRecord head = (InstanceRecord) headField;
        InstanceRecord level = head;
        HeapValue nextField;

        // go down
        do {
            // Each level starts at its leftmost index. This record and every index to its right
            // are visited before moving down one level, until a level has no down link.
            accumulate(level);
            visitor.accept(level);

            // go right
            final HeapValue[] values = level.readFields();
            InstanceRecord right;

            for (nextField = values[layout.rightIndex]; nextField instanceof InstanceRecord; nextField = right.readFields()[layout.rightIndex]) {
                right = (InstanceRecord) nextField;
                accumulate(right);
                visitor.accept(right);
            }

            if (!((nextField = values[layout.downIndex]) instanceof InstanceRecord)) {
                break;
            }
            level = (InstanceRecord) nextField;
        }
        while (true);

        // find first node and first element to make predicate test
        if (!((nextField = head.readFields()[layout.nodeIndex]) instanceof InstanceRecord)) {
            return;
        }
        final InstanceRecord node;

        // The head's node and the leading null-value nodes are visited but never passed to the
        // predicate.
        accumulate(node = (InstanceRecord) nextField);
        visitor.accept(node);

        if (!((nextField = node.readFields()[layout.nextIndex]) instanceof InstanceRecord)) {
            return;
        }
        InstanceRecord first = (InstanceRecord) nextField;

        accumulate(first);
        visitor.accept(first);

        while (first.readFields()[layout.valueIndex] == null) {
            if (!((nextField = first.readFields()[layout.nextIndex]) instanceof InstanceRecord)) {
                return;
            }
            first = (InstanceRecord) nextField;
            accumulate(first);
            visitor.accept(first);
        }

        // iterate the rest
        HeapValue[] values = first.readFields();

        while (true) {
            final HeapValue valField;

            if ((valField = values[layout.valueIndex]) != null && valField instanceof InstanceRecord) {
                HeapRecord valRef = (HeapRecord) valField;
                // An excluded value is passed to the predicate as null, so its key is still
                // tested. A node whose value is null or not an instance record gets no test at
                // all.
                if (valRef.flagIndex == first.flagIndex || valRef.flagIndex == layout.baseHeader) {
                    valRef = null;
                } else {
                    count++;
                }

                final HeapValue keyField = values[layout.keyIndex];
                final ReferenceValue keyRef = keyField instanceof ReferenceValue ? (ReferenceValue) keyField : null;

                if (!pred.accept(keyRef, valRef)) {
                    count = -1; // a partial count: getSize counts again
                    return;
                }
            }

            if (!((nextField = values[layout.nextIndex]) instanceof InstanceRecord)) {
                return;
            }
            // The next node is visited before its fields are examined at the top of the loop.
            accumulate(first = (InstanceRecord) nextField);
            visitor.accept(first);
            values = first.readFields();
        }
    }

    /**
     * A typed copy of the layout, set in the constructor, so field indexes can be read without
     * casts.
     */
    private SkipListLayout layout;

}
