/*
 * Unchecked error for a named instance field that a class lacks.
 */
package com.beltarex.heap;

public final class FieldNotFoundException extends RuntimeException {
    public FieldNotFoundException(String message) {
        super(message);
    }
}
