/*
 * Renders an object through one chosen field of it. That field's value is described by the owning
 * ReferencePrinter when it is an instance; otherwise its own format is used.
 */
package com.beltarex.analysis;

import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.license.MarkupFormatter;

final class IndexedPrinter implements ValuePrinter {
    private final int index;
    private ReferencePrinter owner;

    // Constructor sets field index and owner context
    IndexedPrinter(ReferencePrinter owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    // Prints value or nested description at designated index
    @Override
    public final String print(InstanceRecord instance, MarkupFormatter markup, boolean wrapName) {
        HeapValue value = instance.readFields()[index];
        String resolved = null;
        ReferencePrinter printer = this.owner;

        if (value != null) {
            // The nested description runs only at depth 0, so a holder of a holder is expanded one
            // level. Deeper values are formatted directly, which stops recursion on chains or
            // cycles.
            if (value instanceof InstanceRecord && printer.depth == 0) {
                printer.depth += 1;
                String nested = printer.describe((InstanceRecord) value, markup, wrapName);
                printer.depth -= 1;
                // If the nested object has no printer, its generic format is used instead.
                resolved = nested != null ? nested : value.format(markup, true);
            } else {
                resolved = value.format(markup, true);
            }
        }

        // A null field prints as the text null.
        if (resolved == null) resolved = "null";

        String wrapped = wrapName ? markup.classRef(instance.getClassInfo().name) : "";
        return wrapped + "(" + resolved + ")";
    }
}
