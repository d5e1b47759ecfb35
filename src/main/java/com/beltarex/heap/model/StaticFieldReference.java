package com.beltarex.heap.model;

import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.ObjectKind;
import com.beltarex.heap.Reference;
import com.beltarex.license.MarkupFormatter;

/**
 * A static field of a class as a GC root; HPROF has no root record for statics.
 */
public final class StaticFieldReference extends Reference {
    public final String className;
    public final String fieldName;

    public StaticFieldReference(long valueId, String className, String fieldName) {
        // The id is that of the object held in the field, not of the class.
        super(ObjectKind.JAVA_STATIC, valueId);
        this.className = className;
        this.fieldName = fieldName;
    }

    @Override
    public String describe(HeapSnapshot snapshot, MarkupFormatter formatter) {
        // Names the class and field instead of an object id.
        return kind + " " + formatter.classRef(className) + '.' + formatter.fieldRef(fieldName);
    }
}
