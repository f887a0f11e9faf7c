/*
 * Shows resorts as pins on a Google map, either a single resort from a detail object or a list of
 * resorts around an optional current location. Callers build the launch Intent with one of the two
 * startActivityIntent overloads, and onStart picks the mode by whether the resort-detail extra is
 * present. Each onStart clears the map and the marker-to-resort table before adding markers again.
 * Every map use goes through setUpMapIfNeeded, which fetches the GoogleMap lazily and may leave it
 * null. In list mode, tapping a marker's info window looks the marker up in that table and opens
 * that resort's detail screen.
 */
package com.valrivio.snowreport;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valrivio.snowreport.model.Resort;
import com.valrivio.snowreport.model.ResortDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ResortMapActivity extends BaseActivity{

    public static final String INTENT_EXTRA_RESORT_DETAIL_KEY = "resort_info";
    public static final String INTENT_RESORTS_LIST_KEY = "resorts_list";
    public static final String INTENT_RESORTS_TO_OVERLAY_MAP_KEY = "ResortsToOverlayMap";
	public static final String INTENT_CURRENT_LATITUDE_KEY = "Latitude";
	public static final String INTENT_CURRENT_LONGITUDE_KEY = "Longitude";
    public static final String INTENT_NEARBY_KEY = "nearby";

    private static final int SINGLE_RESORT_ZOOM = 12;
    private static final int MULTIPLE_RESORT_ZOOM = 7;
    protected static final String LOG_TAG = "ResortMapActivity";

    private Resort mResort;
    private GoogleMap mMap;
    private List<Resort> mResortsList;
    /**
     * Links each list-mode marker to its resort so info window clicks can find it; the
     * current-location marker maps to null, and the single-resort marker is never added.
     */
    HashMap<Marker, Resort> mMarkerMapping;
	
	public static Intent startActivityIntent(Context appContext, ArrayList<Resort> resortsList, boolean isNearby, final Location currentLocation) {
        Intent mapIntent = new Intent(appContext, ResortMapActivity.class);
        mapIntent.putExtra(INTENT_NEARBY_KEY, isNearby);
        mapIntent.putExtra(INTENT_RESORTS_LIST_KEY, resortsList);
        // The location is passed as two separate doubles and only when known; onStart rebuilds a
        // LatLng only if both keys are present.
        if (currentLocation != null) {
        	mapIntent.putExtra(INTENT_CURRENT_LATITUDE_KEY, currentLocation.getLatitude());
        	mapIntent.putExtra(INTENT_CURRENT_LONGITUDE_KEY, currentLocation.getLongitude());
        }
        return mapIntent;
	}
	
	public static Intent startActivityIntent(Context appContext, ResortDetail resortDetail) {     
        Intent mapIntent = new Intent(appContext, ResortMapActivity.class);
        mapIntent.putExtra(INTENT_EXTRA_RESORT_DETAIL_KEY, resortDetail);
        return mapIntent;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here rather than in onStart because prepareMapView clears it on every start.
		mMarkerMapping = new HashMap<Marker, Resort>();		 
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		Intent intent = getIntent();
		ResortDetail resortDetail = intent.getParcelableExtra(INTENT_EXTRA_RESORT_DETAIL_KEY);

		prepareMapView();
		// The detail extra picks the mode: if it is present, one pin is shown; if it is absent,
		// the list and location extras are read instead.
		if (resortDetail != null) {
			mResort = resortDetail;
			populateMapWithSingleResort(mResort);
		} else {
		    mResortsList = intent.getParcelableArrayListExtra(INTENT_RESORTS_LIST_KEY);
		    LatLng currentLocation = null;
		    if (intent.hasExtra(INTENT_CURRENT_LATITUDE_KEY) && intent.hasExtra(INTENT_CURRENT_LONGITUDE_KEY)) {
		    	// The 0 defaults are never used, since both keys were checked just above.
		    	currentLocation = new LatLng(intent.getDoubleExtra(INTENT_CURRENT_LATITUDE_KEY, 0), intent.getDoubleExtra(INTENT_CURRENT_LONGITUDE_KEY, 0));
		    }
		    populateMapWithNearbyResorts(mResortsList, currentLocation);
		}
	}
	
	@Override
	protected String getActionBarTitle() {
	    Intent intent = getIntent();
        ResortDetail resortDetail = intent.getParcelableExtra(INTENT_EXTRA_RESORT_DETAIL_KEY);
        if (resortDetail != null) {
            return resortDetail.getName();
        }
        else {
            return getString(R.string.resorts_nearby_title);
        }
	}
	
	@Override
	protected String getScreenName() {
		return getString(R.string.screen_name_resort_map);
	}
	
	private void prepareMapView() {
		setUpMapIfNeeded();
		if (mMap != null) {
			UiSettings settings = mMap.getUiSettings();
			settings.setZoomControlsEnabled(true);
			// onStart runs on every return to the screen and adds the markers afresh.
			mMap.clear();
		}	
		// Cleared even when the map is null, so markers from an earlier start never resolve to
		// resorts.
		mMarkerMapping.clear();
	}
	
    /**
     * Populate the map's view with the info from the desired resort
     * @param aResort The resort item to show the details for
     */
    private void populateMapWithSingleResort(Resort aResort) {
        // If the fragment has no map yet, mMap stays null and nothing is drawn or animated.
        setUpMapIfNeeded();

        if (mMap != null) {
            LatLng resortLatLng = new LatLng(aResort.getLatitude(), aResort.getLongitude());

            mMap.addMarker(new MarkerOptions().position(resortLatLng).title(aResort.getName()).icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.map_pin)));

            // Animate the camera to the resort with a zoom of 12.
            CameraPosition cameraPosition = new CameraPosition.Builder().target(resortLatLng).zoom(SINGLE_RESORT_ZOOM).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            // Set the click listener
            mMap.setOnMarkerClickListener(new ReiMarkerClickListener(true));
        }
    }
    
    /**
     * Adds a plain marker for currentLocation when one is given, then a pin for each resort
     * recorded in mMarkerMapping. The camera moves to zoom 7 only when currentLocation is known;
     * otherwise it stays where it was.
     */
    private void populateMapWithNearbyResorts(List<Resort> resortsList, LatLng currentLocation) {
        setUpMapIfNeeded();

        if (mMap != null) {
        	if (currentLocation != null) {
        		Marker currentLocationMarker = mMap.addMarker(new MarkerOptions().position(currentLocation).title(getString(R.string.location_current)));
        		// Mapped to null so the null check in the info window listener ignores clicks on
        		// it.
        		mMarkerMapping.put(currentLocationMarker, null);
        	}
            // Set the click listener
            mMap.setOnMarkerClickListener(new ReiMarkerClickListener(true));
            
            // Requires a non-null list; an empty list leaves only the current-location marker, if
            // any.
            for (Resort thisResort : resortsList) {
                Marker m = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(thisResort.getLatitude(), thisResort.getLongitude()))
                        .title(thisResort.getName())
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.map_pin)));
                mMarkerMapping.put(m, thisResort);
            }

            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

				@Override
				public void onInfoWindowClick(Marker marker) {
					// A marker missing from the table, or the current-location one, yields null
					// and opens nothing.
					Resort r = mMarkerMapping.get(marker);
					if (r != null) {
						Intent resortDetailIntent = ResortDetailActivity.startActivityIntent(getApplicationContext(), r.getId());
						startActivity(resortDetailIntent);
					}
				}
                
            });


            // Animate the camera to the current location with a zoom of 7
            if (currentLocation != null) {
                CameraPosition cameraPosition = new CameraPosition.Builder().target(currentLocation).zoom(MULTIPLE_RESORT_ZOOM).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }
    
    /*
     * Used to override the default marker click listener to prevent the default marker info window from being set.
     */
    private class ReiMarkerClickListener implements GoogleMap.OnMarkerClickListener {
        
        private boolean isSingleView = true;
        
        public ReiMarkerClickListener(boolean isSingleView) {
            this.isSingleView = isSingleView;
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            // Returning false hands the click to the map's default handling, which centres on the
            // marker and opens its info window. Returning true consumes the click, so the else
            // branch opens the window itself without moving the camera.
            if (isSingleView) {
                return false;
            } else {
                marker.showInfoWindow();
                return true;
            }
        }
    }

    /**
     * Initializes the map if it needs to be
     * Called before each use of the map to ensure the map is set-up properly
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            // getMap can return null when the map is not available; callers check mMap before use,
            // and the lookup repeats on the next call while it stays null.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.resorts_map_activity;
    }

}
