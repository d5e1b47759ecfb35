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
        this.tableOffset = collectionClass.getFieldIndex("table");
        this.nextTableOffset = collectionClass.getFieldIndex("nextTable");
        this.nextOffset = chmNodeClass.getFieldIndex("next");
        this.keyOffset = chmNodeClass.getFieldIndex("key");
        this.valOffset = chmNodeClass.getFieldIndex("val");
        this.forwardingNextTableOffset = forwardingNodeClass != null ? forwardingNodeClass.getFieldIndex("nextTable") : -1;
        this.leftOffset = treeNodeClass != null ? treeNodeClass.getFieldIndex("left") : -1;
        this.rightOffset = treeNodeClass != null ? treeNodeClass.getFieldIndex("right") : -1;
        this.rootOffset = treeBinClass != null ? treeBinClass.getFieldIndex("root") : -1;
        this.firstOffset = treeBinClass != null ? treeBinClass.getFieldIndex("first") : -1;
        this.baseCountOffset = collectionClass.getFieldIndex("baseCount");
        this.counterCellsOffset = collectionClass.getFieldIndex("counterCells");
        this.valueOffset = counterCellClass != null ? counterCellClass.getFieldIndex("value") : -1;
    }

    @Override
    public final AbstractWalker createWalker(InstanceRecord i, HeapValue[] r) {
        return new ObjectWalker(this, i, r);
    }
}
