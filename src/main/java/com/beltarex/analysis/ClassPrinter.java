/*
 * Renders a java.lang.Class instance as its name in parentheses, optionally prefixed with a class
 * reference.
 */
package com.beltarex.analysis;

import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.license.MarkupFormatter;

final class ClassPrinter extends TypeNameResolver implements ValuePrinter {

    // Constructor sets the name field index and class lookup
    ClassPrinter(int clazzNameIdx, HeapSnapshot snapshot) {
        super(snapshot, clazzNameIdx);
    }


    // Prints class description as (name)
    @Override
    public final String print(InstanceRecord instance, MarkupFormatter markup, boolean wrapName) {
        // The Class instance itself is passed, so readName reads its name field at the stored
        // index; a missing or non-instance name field gives null.
        String name = readName(instance);
        if (name == null) return null;

        String wrapped = wrapName ? markup.classRef(instance.getClassInfo().name) : "";
        return wrapped + "(" + markup.stringRef(name) + ")";
    }
}
