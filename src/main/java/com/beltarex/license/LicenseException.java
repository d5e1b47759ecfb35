/*
 * Unchecked exception that carries only a message and no cause.
 */
package com.beltarex.license;

public final class LicenseException extends RuntimeException {

    public LicenseException(String message) {
        super(message);
    }
}
