package com.lanvenix.http;

/**
 * Describes why a request gave no result: its {@link HttpErrorCode}, a message, the HTTP status
 * for {@link HttpErrorCode#STATUS_CODE_NOT_VALID} (0 otherwise) and the exception, if any.
 */
public class HttpError {
    private final HttpErrorCode errorCode;
    private final String message;
    private final Throwable cause;
    private final int statusCode;

    public HttpError(HttpErrorCode errorCode, String message, Throwable cause) {
        this(errorCode, message, cause, 0);
    }

    /**
     * Creates the error for an answer whose HTTP status is not accepted.
     */
    public HttpError(HttpErrorCode errorCode, String message, int statusCode) {
        this(errorCode, message, null, statusCode);
    }

    private HttpError(HttpErrorCode errorCode, String message, Throwable cause, int statusCode) {
        this.errorCode = errorCode;
        this.message = message;
        this.cause = cause;
        this.statusCode = statusCode;
    }

    /**
     * Returns the kind of failure.
     */
    public HttpErrorCode getErrorCode() {
        return this.errorCode;
    }

    /**
     * Returns the message, which may be null.
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Returns the HTTP status of a refused answer, or 0.
     */
    public int getStatusCode() {
        return this.statusCode;
    }

    @Override
    public String toString() {
        return "HttpError [errorCode=" + this.errorCode + ", statusCode=" + this.statusCode + ", message="
                + this.message + ", cause=" + this.cause + "]";
    }
}
