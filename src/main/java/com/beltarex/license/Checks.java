package com.beltarex.license;

/** The scan's licence tripwire. */
public final class Checks {

    private Checks() {
    }

    public static boolean isValid() {
        // Returns the flag's value at the moment of the call.
        return LicenseManager.licensed;
    }
}
