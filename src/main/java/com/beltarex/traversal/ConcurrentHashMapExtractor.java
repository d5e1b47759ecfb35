/*
 * Resolves, once per snapshot, the field positions that a walk over a node-based ConcurrentHashMap
 * needs, so each walker can index field arrays directly instead of searching by name. Required
 * fields come from the map and node classes. Fields of the forwarding node, tree node, tree bin
 * and counter cell classes are read only when those classes exist, and are set to -1 otherwise.
 * Each instance gets an ObjectWalker built from this layout.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

/**
 * Extractor for node-based ConcurrentHashMap layouts.
 * Caches field indices for direct field array access.
 */
final class ConcurrentHashMapExtractor extends WalkerLayout {
    final ClassInfo forwardingNodeClass;
    final ClassInfo treeNodeClass;
    final ClassInfo treeBinClass;
    final int tableOffset;
    final int nextTableOffset;
    final int nextOffset;
    final int keyOffset;
    final int valOffset;
    final int forwardingNextTableOffset;
    final int leftOffset;
    final int rightOffset;
    final int rootOffset;
    final int firstOffset;
    final int baseCountOffset;
    final int counterCellsOffset;
    final int valueOffset;

    ConcurrentHashMapExtractor(ClassInfo collectionClass, ClassInfo chmNodeClass, ClassInfo forwardingNodeClass, ClassInfo treeNodeClass, ClassInfo treeBinClass, ClassInfo counterCellClass) {
        super(collectionClass, chmNodeClass, forwardingNodeClass, treeNodeClass, treeBinClass, counterCellClass,
              chmNodeClass,
              counterCellClass);
        this.forwardingNodeClass = forwardingNodeClass;
        this.treeNodeClass = treeNodeClass;
        this.treeBinClass = treeBinClass;
        // Lookups on these classes, which must exist, can throw FieldNotFoundException; the
        // registry catches it and skips the type.
        this.tableOffset = collectionClass.fieldIndex("table");
        this.nextTableOffset = collectionClass.fieldIndex("nextTable");
        this.nextOffset = chmNodeClass.fieldIndex("next");
        this.keyOffset = chmNodeClass.fieldIndex("key");
        this.valOffset = chmNodeClass.fieldIndex("val");
        // A -1 here marks a helper class that is missing from the snapshot, so this value must not
        // be used as an array index.
        this.forwardingNextTableOffset = forwardingNodeClass != null ? forwardingNodeClass.fieldIndex("nextTable") : -1;
        this.leftOffset = treeNodeClass != null ? treeNodeClass.fieldIndex("left") : -1;
        this.rightOffset = treeNodeClass != null ? treeNodeClass.fieldIndex("right") : -1;
        this.rootOffset = treeBinClass != null ? treeBinClass.fieldIndex("root") : -1;
        this.firstOffset = treeBinClass != null ? treeBinClass.fieldIndex("first") : -1;
        this.baseCountOffset = collectionClass.fieldIndex("baseCount");
        this.counterCellsOffset = collectionClass.fieldIndex("counterCells");
        // This index belongs to CounterCell and is distinct from valOffset, which indexes node
        // values.
        this.valueOffset = counterCellClass != null ? counterCellClass.fieldIndex("value") : -1;
    }

    @Override
    public final AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new ObjectWalker(this, object, fields);
    }
}
