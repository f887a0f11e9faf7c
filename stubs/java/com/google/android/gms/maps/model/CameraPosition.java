// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.CameraPosition).
package com.google.android.gms.maps.model;

/**
 * Where the camera looks and how far it is zoomed in.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /**
     * Builds a {@link CameraPosition}.
     */
    public static final class Builder {
        private LatLng mTarget;
        private float mZoom;

        /** Sets the point looked at. */
        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        /** Sets the zoom level. */
        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        /** The position built. */
        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom);
        }
    }
}
