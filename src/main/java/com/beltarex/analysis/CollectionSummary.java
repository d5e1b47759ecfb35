package com.beltarex.analysis;

import com.beltarex.license.MarkupFormatter;

final class CollectionSummary {

// Describes a Java collection, like ArrayList or HashMap.
// content: the common class names of the collection's elements, or empty if there are none

    private final String typeName;
    final String content;
    private final String elements;
    final int size;
    private final int capacity;
    public final int uniqueId;


    CollectionSummary(String typeName,
                      String content,
                      int size,
                      int capacity,
                      String elements,
                      int uniqueId) {
        this.typeName = typeName;
        this.content = content;
        this.size = size;
        this.capacity = capacity;
        this.elements = elements;
        this.uniqueId = uniqueId;
    }

    /**
     * Renders e.g. "ArrayList<String>(size: 3, capacity: 10) {...}". With includeContent false, a
     * non-empty content still leaves bare "<>" brackets. Capacity appears only when it is
     * positive.
     */
    final String format(boolean includeContent, MarkupFormatter fmt) {

        String classNames = "";
        if (!content.isEmpty()) {
            classNames = fmt.lessThanEntity() + (includeContent ? content : "") + fmt.greaterThanEntity();
        }
        return typeName + classNames + "(size: " + size + (capacity > 0 ? ", capacity: " + capacity : "") + ") {" + elements + "}";
    }

}
