/*
 * Models a root of kind UNKNOWN with id 0 that resolves to no object and reports the UNDEFINED
 * class and a fixed label, so unreachable objects can be listed under a root like any other.
 */
package com.beltarex.heap.model;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.ObjectKind;
import com.beltarex.heap.Reference;
import com.beltarex.heap.ReferenceValue;
import com.beltarex.license.MarkupFormatter;

/**
 * The root of the unreachable objects: no object of the dump holds it.
 */
public final class SyntheticReference extends Reference {
    public SyntheticReference() {
        super(ObjectKind.UNKNOWN, 0L);
    }

    @Override
    public ReferenceValue resolve(HeapSnapshot snapshot) {
        // Returns null directly instead of looking up id 0, which findReference would also map to
        // null.
        return null;
    }

    @Override
    public ClassInfo getClassInfo(HeapSnapshot snapshot) {
        return ClassInfo.UNDEFINED;
    }

    @Override
    public String describe(HeapSnapshot snapshot, MarkupFormatter formatter) {
        return "Unreachable (garbage) objects";
    }
}
