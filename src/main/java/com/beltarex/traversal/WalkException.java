/*
 * Checked exception built from a message alone, with no cause.
 */
package com.beltarex.traversal;

final class WalkException extends Exception {
    WalkException(String msg) {
        super(msg);
    }
}
