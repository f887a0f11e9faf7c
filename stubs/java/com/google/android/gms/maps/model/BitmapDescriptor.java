// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.BitmapDescriptor).
package com.google.android.gms.maps.model;

/**
 * A marker image, given by a drawable resource.
 */
public final class BitmapDescriptor {
    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    /** The drawable resource id. */
    public int getResourceId() {
        return mResourceId;
    }
}
