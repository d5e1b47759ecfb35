/*
 * Walks the heap image of a hash table made of a bin array, a second array used while resizing,
 * and an array of counter cells. It hands every record it reaches to a visitor and each key/value
 * pair of a bin node to a predicate. Field positions and the special node classes come from the
 * layout given to the constructor. walk runs visitSubtree over each array, and visitSubtree
 * follows each bin's chain through visitChild, which recurses into nested arrays and tree links
 * and reports the chain's next node through a shared NodeCursor. Size and capacity are computed
 * once per walker and cached.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.LongValue;
import com.beltarex.heap.ObjectArrayRecord;
import com.beltarex.heap.ReferenceValue;

import java.util.function.Consumer;

final class ObjectWalker extends AbstractWalker implements PairWalker {

    /**
     * -1 marks a value not yet computed; any non-negative value is returned as is by later calls.
     */
    private int cachedSize = -1;
    private int cachedCapacity = -1;
    private ConcurrentHashMapExtractor fieldOffsets;

    // Constructor
    // -----------

    ObjectWalker(final ConcurrentHashMapExtractor layout, final InstanceRecord object, final HeapValue[] fields) {
        super(object, fields, layout);
        fieldOffsets = layout;
    }

    @Override
    public final int getSize() {
        if (cachedSize >= 0) {
            return cachedSize;
        }
        // Starts from the base count field, and any counter cells add their values to it. Example:
        // a base count of 5 with cells holding 3 and -1 gives 7.
        cachedSize = (int) ((LongValue) fields[fieldOffsets.baseCountOffset]).value;

        final HeapValue counterCells;

        // With no counter-cell array, the base count is returned unchanged.
        if (!((counterCells = fields[fieldOffsets.counterCellsOffset]) instanceof ObjectArrayRecord)) {
            return cachedSize;
        }

        for (final int id : ((ObjectArrayRecord) counterCells).readIds()) {
            // An id of 0 is an empty slot and is skipped.
            if (id != 0) {
                final InstanceRecord counterCell = (InstanceRecord) ((ObjectArrayRecord) counterCells).heapIndex.getRecord(id);
                cachedSize += (int) ((LongValue) counterCell.readFields()[fieldOffsets.valueOffset]).value;
            }
        }
        // Cell values may be negative, so the sum is floored at 0: a base of 2 and a cell of -5
        // give -3, which is reported as 0. This also keeps the cache check above true on the next
        // call.
        if (cachedSize < 0) {
            cachedSize = 0;
        }
        return cachedSize;
    }

    /**
     * @return table.length + nextTable.length
     */
    @Override
    public final int getCapacity() {
        if (cachedCapacity >= 0) {
            return cachedCapacity;
        }
        // Example: a 16-slot table while a 32-slot next table is being filled gives 48; an array
        // that is not present adds nothing.
        cachedCapacity = 0;

        final HeapValue table;
        if ((table = fields[fieldOffsets.tableOffset]) instanceof ObjectArrayRecord) {
            cachedCapacity += ((ObjectArrayRecord) table).length;
        }

        final HeapValue nextTable;
        if ((nextTable = fields[fieldOffsets.nextTableOffset]) instanceof ObjectArrayRecord) {
            cachedCapacity += ((ObjectArrayRecord) nextTable).length;
        }
        return cachedCapacity;
    }

    /**
     * Visits the bin array, then the next-table array, and stops as soon as either reports a
     * rejected pair. Counter cells are visited afterwards and are never tested by the predicate.
     */
    @Override
    public final void walk(final PairPredicate pred, final Consumer visitor) {
        implSize = object.getSize();

        final HeapValue table;
        if ((table = fields[fieldOffsets.tableOffset]) instanceof ObjectArrayRecord) {
            if (!visitSubtree((ObjectArrayRecord) table, pred, visitor)) {
                return;
            }
        }

        final HeapValue nextTable;
        if ((nextTable = fields[fieldOffsets.nextTableOffset]) instanceof ObjectArrayRecord) {
            if (!visitSubtree((ObjectArrayRecord) nextTable, pred, visitor)) {
                return;
            }
        }

        final HeapValue counterCells;

        if ((counterCells = fields[fieldOffsets.counterCellsOffset]) instanceof ObjectArrayRecord) {
            accumulate((ObjectArrayRecord) counterCells);
            visitor.accept(counterCells);

            for (final int id : ((ObjectArrayRecord) counterCells).readIds()) {
                if (id != 0) {
                    final InstanceRecord counterCell = (InstanceRecord) ((ObjectArrayRecord) counterCells).heapIndex.getRecord(id);
                    accumulate(counterCell);
                    visitor.accept(counterCell);
                }
            }
        }
    }

    /**
     * Visits the array itself, then each non-empty slot's chain in slot order. Returns false as
     * soon as visitChild does, so the whole walk unwinds.
     */
    private boolean visitSubtree(final ObjectArrayRecord subtree, final PairPredicate pred, final Consumer visitor) {
        accumulate(subtree);
        visitor.accept(subtree);

        // One cursor serves every chain of this array, because visitChild overwrites it on each
        // call.
        final NodeCursor cursor = new NodeCursor();

        for (final int id : subtree.readIds()) {
            if (id != 0) {
                InstanceRecord node = (InstanceRecord) subtree.heapIndex.getRecord(id);

                // An already-visited node ends the chain, so a node reachable from two places is
                // not visited twice.
                while (node != null && !node.isVisited()) {
                    InstanceRecord nextNode = node;
                    if (!visitChild(node, pred, visitor, cursor)) {
                        return false;
                    }
                    // stop the chain if the cursor did not move past the current node
                    node = cursor.node == nextNode ? null : cursor.node;
                }
            }
        }
        return true;
    }

    // Visits a bin node and, depending on its class, the nodes it links to, then leaves
    // the next node of its chain in the cursor. Returns false once the walk should stop.
    private boolean visitChild(final InstanceRecord child, final PairPredicate pred, final Consumer visitor, final NodeCursor cursor) {
        // Cleared first so that every early return leaves no next node, which ends the chain in
        // visitSubtree.
        cursor.node = null;

        if (child.isVisited()) {
            return true;
        }
        // A node whose class has fieldsUsed false is marked visited and ends the whole walk
        // without reaching the visitor.
        if (!child.getClassInfo().fieldsUsed) {
            child.markVisited();
            return false;
        }

        accumulate(child);
        visitor.accept(child);

        final HeapValue[] values = child.readFields();
        final ReferenceValue key = values[fieldOffsets.keyOffset] instanceof ReferenceValue
                ? (ReferenceValue) values[fieldOffsets.keyOffset]
                : null;
        final ReferenceValue val = values[fieldOffsets.valOffset] instanceof ReferenceValue
                ? (ReferenceValue) values[fieldOffsets.valOffset]
                : null;

        // The predicate is consulted only when the key or the value is a reference. A node with
        // neither is visited without a test.
        if ((key != null || val != null) && !pred.accept(key, val)) {
            return false;
        }

        final ClassInfo cls;
        if ((cls = child.getClassInfo()) == fieldOffsets.forwardingNodeClass) {
            // ForwardingNode, enter its nextTable
            final HeapValue nestedTable;
            if ((nestedTable = values[fieldOffsets.forwardingNextTableOffset]) instanceof ObjectArrayRecord) {
                if (!visitSubtree((ObjectArrayRecord) nestedTable, pred, visitor)) {
                    return false;
                }
            }
        } else if (cls == fieldOffsets.treeNodeClass) {
            // TreeNode, descend to side trees
            if (values[fieldOffsets.leftOffset] instanceof InstanceRecord) {
                // Each recursive call overwrites cursor.node; the assignment at the end of this
                // method restores this node's own successor.
                if (!visitChild((InstanceRecord) values[fieldOffsets.leftOffset], pred, visitor, cursor)) {
                    return false;
                }
            }

            if (values[fieldOffsets.rightOffset] instanceof InstanceRecord) {
                if (!visitChild((InstanceRecord) values[fieldOffsets.rightOffset], pred, visitor, cursor)) {
                    return false;
                }
            }
        } else if (cls == fieldOffsets.treeBinClass) {
            // TreeBin, visit root and first node
            if (values[fieldOffsets.rootOffset] instanceof InstanceRecord) {
                if (!visitChild((InstanceRecord) values[fieldOffsets.rootOffset], pred, visitor, cursor)) {
                    return false;
                }
            }

            if (values[fieldOffsets.firstOffset] instanceof InstanceRecord) {
                if (!visitChild((InstanceRecord) values[fieldOffsets.firstOffset], pred, visitor, cursor)) {
                    return false;
                }
            }
        }

        // The next link is read last so the cursor holds this node's successor rather than one
        // left behind by a nested call.
        final HeapValue nextValue = values[fieldOffsets.nextOffset];
        cursor.node = nextValue instanceof InstanceRecord ? (InstanceRecord) nextValue : null;
        return true;
    }

}
