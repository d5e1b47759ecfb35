/*
 * Renders a java.math.BigInteger instance from its signum int field and its mag int array,
 * formatting the number through BigNumberFormatter.
 */
package com.beltarex.analysis;

import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.IntValue;
import com.beltarex.heap.PrimitiveArrayRecord;
import com.beltarex.license.BigNumberFormatter;
import com.beltarex.license.MarkupFormatter;

final class ShapePrinter implements ValuePrinter {
    private final int signumIndex;
    private final int magIndex;
    private final BigNumberFormatter layout;

    // Constructor sets field indexes and layout
    ShapePrinter(int signumIndex, int magIndex, BigNumberFormatter layout) {
        this.signumIndex = signumIndex;
        this.magIndex = magIndex;
        this.layout = layout;
    }

    // Prints formatted value using custom layout
    @Override
    public final String print(InstanceRecord instance, MarkupFormatter markup, boolean wrapName) {
        HeapValue[] fields = instance.readFields();

        HeapValue first = fields[signumIndex];
        // A missing or wrongly typed field returns null, so describe gives no text for that
        // instance.
        if (first == null || !(first instanceof IntValue)) return null;

        HeapValue second = fields[magIndex];
        if (second == null || !(second instanceof PrimitiveArrayRecord)) return null;

        int signum = ((IntValue) first).value;
        // The cast requires mag to be stored as an int array in the snapshot.
        int[] magnitudes = (int[]) ((PrimitiveArrayRecord) second).readAll();

        String className = wrapName ? markup.classRef(instance.getClassInfo().name) : "";
        String formatted = BigNumberFormatter.format(signum, magnitudes);

        // The number text appears in parentheses, prefixed by a class reference only when wrapName
        // is set.
        return className + "(" + markup.stringRef(formatted) + ")";
    }
}
