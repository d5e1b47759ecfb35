/*
 * Checks that ValueFormatter.appendElement returns an array one longer than its input, with the
 * new element last, for both a one-element and a five-element input.
 */
package com.beltarex.license;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class ValueFormatterTest {

    @Test
    void appendElementAddsOneElementToAnyArray() {
        assertArrayEquals(new String[] {"a", "b"}, ValueFormatter.appendElement(new String[] {"a"}, "b"));
        assertArrayEquals(new String[] {"1", "2", "3", "4", "5", "6"},
                ValueFormatter.appendElement(new String[] {"1", "2", "3", "4", "5"}, "6"));
    }
}
