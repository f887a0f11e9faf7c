/*
 * Carries the outcome of LookupElevationTask: the elevation in a nullable Double on success, or
 * the exception explaining the failure.
 */
package com.lanvenix.location;

public class ElevationResult {

    private Double elevation;

    private Exception exception = null;

    public void setException(Exception e) {
        exception = e;
    }

    public Exception getException() {
        return exception;
    }

    public Double getElevation() {
        return elevation;
    }

    public void setElevation(Double elevation) {
        this.elevation = elevation;
    }
}
