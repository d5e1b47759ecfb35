/*
 * Renders a java.lang.reflect.Method instance as return type, declaring class, method name and
 * parameter types. ReferencePrinter passes the Method's name slot as receiverIndex and its
 * returnType slot as nameIndex. So in print, name holds the method name and method holds the
 * return type name.
 */
package com.beltarex.analysis;

import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.ObjectArrayRecord;
import com.beltarex.heap.ReferenceValue;
import com.beltarex.license.MarkupFormatter;
import com.beltarex.license.ValueFormatter;
import java.util.ArrayList;

final class MethodPrinter extends TypeNameResolver implements ValuePrinter {
    private final int clazzIndex;
    private final int receiverIndex;
    private final int nameIndex;
    private final int paramsIndex;

    // Constructor sets field indices and class lookup
    MethodPrinter(int clazzIndex, int receiverIndex, int nameIndex, int paramsIndex, int typeNameIdx, HeapSnapshot snapshot) {
        super(snapshot, typeNameIdx);
        this.clazzIndex = clazzIndex;
        this.receiverIndex = receiverIndex;
        this.nameIndex = nameIndex;
        this.paramsIndex = paramsIndex;
    }

    // Prints method signature as (return class.method(params))
    @Override
    public final String print(InstanceRecord instance, MarkupFormatter markup, boolean wrapName) {
        HeapValue[] fields = instance.readFields();

        HeapValue target = fields[receiverIndex];
        if (target == null || !(target instanceof InstanceRecord)) return null;

        // The name slot is a String instance, read as text rather than resolved as a class.
        String name = snapshot.stringReader.readStringValue((InstanceRecord) target);
        if (name == null) return null;

        // The declaring class and the return type are class references, resolved by readName from
        // either a ClassInfo or a Class instance.
        String clazz = readName(fields[clazzIndex]);
        if (clazz == null) return null;

        String method = readName(fields[nameIndex]);
        if (method == null) return null;

        HeapValue paramField = fields[paramsIndex];
        if (paramField == null || !(paramField instanceof ObjectArrayRecord)) return null;

        // A parameter that cannot be resolved is added as null instead of aborting the
        // description.
        ReferenceValue[] refs = ((ObjectArrayRecord) paramField).readObjects();
        ArrayList<String> params = new ArrayList<>(refs.length);
        for (ReferenceValue ref : refs) {
            params.add(readName(ref));
        }

        // For a method get declared in Foo that returns int and takes one int, this begins int
        // Foo.get, followed by the joined parameter list.
        String signature = method + ' ' + clazz + '.' + name + ValueFormatter.joinWithSeparator(params, "(", ",", ")");
        String wrapped = wrapName ? markup.classRef(instance.getClassInfo().name) : "";
        return wrapped + "(" + markup.stringRef(signature) + ")";
    }
}
