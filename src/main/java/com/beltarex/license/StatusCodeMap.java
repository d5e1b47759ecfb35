package com.beltarex.license;

/** Switch cases of the {@link ResponseStatus} values, indexed by status - 1: OK is case 4, the failures 1 to 3. */
final class StatusCodeMap {

    /**
     * Indexed by status minus one: TIMEOUT (3) reads CODES[2], which is 2.
     */
    static final int[] CODES = {4, 1, 2, 3};

    private StatusCodeMap() {
    }
}
