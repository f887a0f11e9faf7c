package com.lanvenix.http;

/**
 * The kinds of failure an HTTP request can report through {@link HttpError}.
 */
public enum HttpErrorCode {
    /** The device has no network connection. */
    NO_NETWORK,
    /** The server answered without a body. */
    NO_DATA,
    /** The server answered with a status outside 2xx. */
    STATUS_CODE_NOT_VALID,
    /** The request could not be built, sent or read. */
    EXCEPTION_WHILE_FETCHING,
    /** The converter failed on the answer's body. */
    EXCEPTION_WHILE_CONVERTING
}
