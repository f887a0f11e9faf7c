// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.MarkerOptions).
package com.google.android.gms.maps.model;

/**
 * What a new marker looks like and where it goes.
 */
public final class MarkerOptions {
    private LatLng mPosition;
    private String mTitle;
    private BitmapDescriptor mIcon;

    /** Sets the marker's place. */
    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    /** Sets the title shown on the marker and in its info window. */
    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    /** Sets the marker's image. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
