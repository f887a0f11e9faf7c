// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.UiSettings).
package com.google.android.gms.maps;

import android.view.View;

/**
 * The map's control settings.
 */
public final class UiSettings {
    private final View mZoomControls;

    UiSettings(View zoomControls) {
        mZoomControls = zoomControls;
    }

    /** Shows or hides the map's zoom buttons. */
    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControls.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
}
