/*
 * Reads a walker's element count from the int size field that its SizedLayout points to; a
 * negative stored value is reported on standard error and read as 0, so -3 gives 0.
 */
package com.beltarex.traversal;

import com.beltarex.heap.IntValue;
import com.beltarex.license.MarkupFormatter;

interface SizeFieldReader extends Walkable {
    @Override
    default int getSize() {
        int sizeFieldIx = ((SizedLayout) getLayout()).sizeIndex;
        IntValue sizeField = (IntValue) getFields()[sizeFieldIx];
        int count = sizeField.value;
        if (count < 0) {
            System.err.println(new StringBuilder().append("Warning: for ").append(getObject().format(MarkupFormatter.plain(), true)).append("the 'size' field has negative value: ").append(count).toString());
            System.err.println("The dump may be corrupt.");
            count = 0;
        }
        return count;
    }
}
