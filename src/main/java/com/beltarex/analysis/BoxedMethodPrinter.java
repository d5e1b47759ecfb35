/*
 * Renders a reflective constructor instance as its declaring class name followed by its parameter
 * type names. ReferencePrinter supplies the slot indexes from the constructor's class and the name
 * index from java.lang.Class. TypeNameResolver.readName turns each referenced class, whether a
 * ClassInfo or a Class instance, into a name.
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

final class BoxedMethodPrinter extends TypeNameResolver implements ValuePrinter {
    private final int nameIndex;
    private final int paramsIndex;

    BoxedMethodPrinter(int nameIndex, int paramsIndex, int classNameIdx, HeapSnapshot snapshot) {
        super(snapshot, classNameIdx);
        this.nameIndex = nameIndex;
        this.paramsIndex = paramsIndex;
    }

    // Prints constructor signature as (class(params))
    @Override
    public final String print(InstanceRecord instance, MarkupFormatter markup, boolean wrapName) {
        HeapValue[] fields = instance.readFields();

        // ReferencePrinter passes the clazz slot as nameIndex, so this reads the declaring class
        // name rather than a method name.
        String name = readName(fields[nameIndex]);
        if (name == null) return null;

        HeapValue paramField = fields[paramsIndex];
        if (paramField == null || !(paramField instanceof ObjectArrayRecord)) return null;

        // Each parameter is resolved on its own, and one that cannot be resolved is added as null
        // instead of making the whole result null.
        ReferenceValue[] refs = ((ObjectArrayRecord) paramField).readObjects();
        ArrayList<String> params = new ArrayList<>(refs.length);
        for (ReferenceValue ref : refs) {
            params.add(readName(ref));
        }

        // The parameter names are joined with "(", "," and ")" as arguments, and the whole
        // signature is then wrapped in one more pair of parentheses.
        String signature = name + ValueFormatter.joinWithSeparator(params, "(", ",", ")");
        String wrapped = wrapName ? markup.classRef(instance.getClassInfo().name) : "";
        return wrapped + "(" + markup.stringRef(signature) + ")";
    }
}
