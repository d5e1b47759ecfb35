package com.beltarex.license;

/** A licence server answer: one of {@link ResponseStatus} and the body (null when nothing was read). */
final class ServerResponse {

    final int status;
    final String body;

    /**
     * The status is not checked against ResponseStatus here.
     */
    ServerResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }
}
