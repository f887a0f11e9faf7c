/*
 * Carries the outcome of LookupLatLongTask: a Location holding only latitude and longitude on
 * success, or the exception explaining why none was produced.
 */
package com.lanvenix.location;

import android.location.Location;

public class LocationResult {

    private Location location;

    private Exception exception = null;

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
