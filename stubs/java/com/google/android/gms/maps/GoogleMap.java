// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.GoogleMap): no tiles; markers are
// plain labelled views listed inside the SupportMapFragment's view.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A map that keeps its camera and shows each marker as a labelled view. Tapping a marker view calls
 * the marker-click listener and, unless that consumed the tap, shows the marker's info window (a
 * view with its title) and centres the camera on it; tapping an info window calls the
 * info-window-click listener.
 */
public class GoogleMap {

    /** Told of taps on markers. */
    public interface OnMarkerClickListener {
        /** Returns true when it consumed the tap. */
        boolean onMarkerClick(Marker marker);
    }

    /** Told of taps on info windows. */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final ViewGroup mMarkerViews;
    private final UiSettings mUiSettings;
    private CameraPosition mCamera;
    private OnMarkerClickListener mMarkerClickListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private View mShownInfoWindow;

    GoogleMap(ViewGroup markerViews, ZoomControls zoomControls) {
        mMarkerViews = markerViews;
        mUiSettings = new UiSettings(zoomControls);
        zoomControls.setOnZoomInClickListener(v -> zoomBy(1));
        zoomControls.setOnZoomOutClickListener(v -> zoomBy(-1));
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** The camera's current position, null until it was first moved. */
    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /** Moves the camera at once. */
    public void animateCamera(CameraUpdate update) {
        mCamera = update.mPosition;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    /**
     * Adds a marker view labelled with the title (or the position when there is none) and its
     * hidden info window.
     */
    public Marker addMarker(final MarkerOptions options) {
        TextView pin = new TextView(mMarkerViews.getContext());
        pin.setText(options.getTitle() != null ? options.getTitle() : String.valueOf(options.getPosition()));
        if (options.getIcon() != null) {
            pin.setCompoundDrawablesWithIntrinsicBounds(options.getIcon().getResourceId(), 0, 0, 0);
        }
        final TextView infoWindow = new TextView(mMarkerViews.getContext());
        infoWindow.setText(options.getTitle());
        infoWindow.setPadding(48, 8, 8, 8);
        infoWindow.setVisibility(View.GONE);

        final Marker marker = new Marker(() -> showInfoWindow(infoWindow, options));
        pin.setOnClickListener(v -> {
            if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
                marker.showInfoWindow();
                mCamera = new CameraPosition.Builder().target(options.getPosition())
                        .zoom(mCamera != null ? mCamera.zoom : 0).build();
            }
        });
        infoWindow.setOnClickListener(v -> {
            if (mInfoWindowClickListener != null) {
                mInfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        mMarkerViews.addView(pin);
        mMarkerViews.addView(infoWindow);
        return marker;
    }

    /** Removes every marker and its info window. */
    public void clear() {
        mMarkerViews.removeAllViews();
        mShownInfoWindow = null;
    }

    private void showInfoWindow(View infoWindow, MarkerOptions options) {
        // As on a real map, a marker without a title has no info window, and only one shows.
        if (options.getTitle() == null) {
            return;
        }
        if (mShownInfoWindow != null) {
            mShownInfoWindow.setVisibility(View.GONE);
        }
        infoWindow.setVisibility(View.VISIBLE);
        mShownInfoWindow = infoWindow;
    }

    private void zoomBy(int delta) {
        mCamera = new CameraPosition.Builder().target(mCamera != null ? mCamera.target : null)
                .zoom((mCamera != null ? mCamera.zoom : 0) + delta).build();
    }
}
