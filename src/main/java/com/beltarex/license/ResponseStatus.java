package com.beltarex.license;

/** Outcomes of a licence server request. */
final class ResponseStatus {

    /**
     * Numbered from 1, because StatusCodeMap indexes its table by status minus one.
     */
    static final int OK = 1;
    static final int HTTP_ERROR = 2;
    static final int TIMEOUT = 3;
    static final int BAD_URL = 4;

    private ResponseStatus() {
    }
}
