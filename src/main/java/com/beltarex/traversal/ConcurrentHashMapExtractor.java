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
    final int tableIndex;
    final int nextTableIndex;
    final int nextIndex;
    final int keyIndex;
    final int valIndex;
    final int forwardingNextTableIndex;
    final int leftIndex;
    final int rightIndex;
    final int rootIndex;
    final int firstIndex;
    final int baseCountIndex;
    final int counterCellsIndex;
    final int counterValueIndex;

    ConcurrentHashMapExtractor(ClassInfo collectionClass, ClassInfo chmNodeClass, ClassInfo forwardingNodeClass, ClassInfo treeNodeClass, ClassInfo treeBinClass, ClassInfo counterCellClass) {
        super(collectionClass, chmNodeClass, forwardingNodeClass, treeNodeClass, treeBinClass, counterCellClass,
              chmNodeClass,
              counterCellClass);
        this.forwardingNodeClass = forwardingNodeClass;
        this.treeNodeClass = treeNodeClass;
        this.treeBinClass = treeBinClass;
        this.tableIndex = collectionClass.fieldIndex("table");
        this.nextTableIndex = collectionClass.fieldIndex("nextTable");
        this.nextIndex = chmNodeClass.fieldIndex("next");
        this.keyIndex = chmNodeClass.fieldIndex("key");
        this.valIndex = chmNodeClass.fieldIndex("val");
        this.forwardingNextTableIndex = forwardingNodeClass != null ? forwardingNodeClass.fieldIndex("nextTable") : -1;
        this.leftIndex = treeNodeClass != null ? treeNodeClass.fieldIndex("left") : -1;
        this.rightIndex = treeNodeClass != null ? treeNodeClass.fieldIndex("right") : -1;
        this.rootIndex = treeBinClass != null ? treeBinClass.fieldIndex("root") : -1;
        this.firstIndex = treeBinClass != null ? treeBinClass.fieldIndex("first") : -1;
        this.baseCountIndex = collectionClass.fieldIndex("baseCount");
        this.counterCellsIndex = collectionClass.fieldIndex("counterCells");
        this.counterValueIndex = counterCellClass != null ? counterCellClass.fieldIndex("value") : -1;
    }

    @Override
    public final AbstractWalker createWalker(InstanceRecord object, HeapValue[] fields) {
        return new ConcurrentHashMapWalker(this, object, fields);
    }
}
