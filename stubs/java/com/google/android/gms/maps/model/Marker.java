// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.Marker).
package com.google.android.gms.maps.model;

/**
 * A marker on a GoogleMap. Equal only to itself.
 */
public final class Marker {
    private final Runnable mShowInfoWindow;

    /**
     * Made by GoogleMap.addMarker, which passes what showing the info window does.
     */
    public Marker(Runnable showInfoWindow) {
        mShowInfoWindow = showInfoWindow;
    }

    /** Shows this marker's info window, hiding any other. */
    public void showInfoWindow() {
        mShowInfoWindow.run();
    }
}
