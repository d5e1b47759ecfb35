package com.beltarex.analysis;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

/**
 * Base for printers that turn Class references into names.
 */
class TypeNameResolver {
    // Holds reference to type snapshot and field descriptor
    protected final HeapSnapshot snapshot;
    /**
     * Index of the name field in java.lang.Class records, not in the printed instance.
     */
    private final int classNameIndex;

    // Sets snapshot and class index for resolution
    TypeNameResolver(HeapSnapshot snapshot, int classNameIndex) {
        this.snapshot = snapshot;
        this.classNameIndex = classNameIndex;
    }

    // Reads name from heap value if possible
    protected final String readName(HeapValue value) {
        if (value == null) {
            return null;
        } else if (value instanceof ClassInfo) {
            return ((ClassInfo) value).name;
        } else if (value instanceof InstanceRecord) {
            HeapValue[] fields = ((InstanceRecord) value).readFields();
            HeapValue classEntry = fields[classNameIndex];
            if (classEntry != null && classEntry instanceof InstanceRecord) {
                return snapshot.stringReader.readStringValue((InstanceRecord) classEntry);
            }
        }
        return null;
    }
}
