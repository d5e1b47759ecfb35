/*
 * Renders a java.util.Date instance by reading its fastTime long field and turning it into date
 * text.
 */
package com.beltarex.analysis;

import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.LongValue;
import com.beltarex.license.MarkupFormatter;
import java.util.Date;

final class DatePrinter implements ValuePrinter {
    private final int fastTimeIndex;

    // Constructor sets timestamp field index
    DatePrinter(int fastTimeIndex) {
        this.fastTimeIndex = fastTimeIndex;
    }

    // Converts timestamp to readable date string
    @Override
    public final String print(InstanceRecord instance, MarkupFormatter markup, boolean wrapName) {
        HeapValue[] fields = instance.readFields();
        HeapValue timestamp = fields[fastTimeIndex];
        // A missing or non-long slot gives null, so the date counts as unprintable.
        if (timestamp == null || !(timestamp instanceof LongValue)) return null;

        long value = ((LongValue) timestamp).value;
        // Date.toString formats the epoch milliseconds in the default time zone of the process
        // running this analysis.
        Date date = new Date(value);

        String className = wrapName ? markup.classRef(instance.getClassInfo().name) : "";
        return className + "(" + markup.stringRef(date.toString()) + ")";
    }
}
