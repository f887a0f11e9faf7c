// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.SupportMapFragment, support-library
// Fragment): its view holds the zoom buttons and the GoogleMap's marker views.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.ZoomControls;

/**
 * A fragment showing a {@link GoogleMap}.
 */
public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(getActivity());
        view.setOrientation(LinearLayout.VERTICAL);
        ZoomControls zoomControls = new ZoomControls(getActivity());
        zoomControls.setVisibility(View.GONE);
        LinearLayout markerViews = new LinearLayout(getActivity());
        markerViews.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroller = new ScrollView(getActivity());
        scroller.addView(markerViews);
        view.addView(zoomControls);
        view.addView(scroller);
        mMap = new GoogleMap(markerViews, zoomControls);
        return view;
    }

    @Override
    public void onDestroyView() {
        mMap = null;
        super.onDestroyView();
    }

    /**
     * The map, or null while the fragment has no view.
     */
    public GoogleMap getMap() {
        return mMap;
    }
}
