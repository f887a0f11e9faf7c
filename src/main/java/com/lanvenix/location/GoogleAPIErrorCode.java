/*
 * Enumerates the kinds of failure the lookup tasks report, each carrying the text that
 * GoogleAPIException uses as its detail message.
 */
package com.lanvenix.location;

public enum GoogleAPIErrorCode {
    INVALID_LATITUDE("Latitude needs to be between +-90.0"), INVALID_LONGITUDE("Longitude needs to be between +-180.0"), ZERO_RESULTS("No results could be found"), NON_OK_RESULT(
            "Google Geocode returned non OK result");

    private final String message;

    GoogleAPIErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
