/*
 * Renders a java.lang.reflect.Field instance as its type, declaring class and field name, such as
 * (int Foo.count). Class names come through TypeNameResolver, while the field name is read as a
 * String instance.
 */
package com.beltarex.analysis;

import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.license.MarkupFormatter;

final class FieldPrinter extends TypeNameResolver implements ValuePrinter {
    private final int clazzIndex;
    private final int ownerIndex;
    private final int typeIndex;

    // Constructor sets field indices and class lookup
    FieldPrinter(int clazzIndex, int ownerIndex, int typeIndex, int typeNameIdx, HeapSnapshot snapshot) {
        super(snapshot, typeNameIdx);
        this.clazzIndex = clazzIndex;
        this.ownerIndex = ownerIndex;
        this.typeIndex = typeIndex;
    }

    // Prints field description as (type class.name)
    @Override
    public final String print(InstanceRecord instance, MarkupFormatter markup, boolean wrapName) {
        HeapValue[] fields = instance.readFields();

        // ReferencePrinter passes the Field's name slot as ownerIndex, so this holds a String
        // instance and not a class.
        HeapValue target = fields[ownerIndex];
        if (target == null || !(target instanceof InstanceRecord)) return null;

        String name = snapshot.stringReader.readStringValue((InstanceRecord) target);
        if (name == null) return null;

        // The clazz and type slots are Class references, and readName resolves them through
        // java.lang.Class's name field.
        String clazz = readName(fields[clazzIndex]);
        if (clazz == null) return null;

        String type = readName(fields[typeIndex]);
        if (type == null) return null;

        // Each part returns null above when missing, so this text is built only when all three
        // resolved.
        String combined = type + ' ' + clazz + '.' + name;
        String wrapped = wrapName ? markup.classRef(instance.getClassInfo().name) : "";
        return wrapped + "(" + markup.stringRef(combined) + ")";
    }
}
