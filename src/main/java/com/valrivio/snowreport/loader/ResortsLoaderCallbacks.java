/*
 * Loads resort lists for an activity through the support LoaderManager, under three loader ids:
 * nearby, default and search. The static entry points each build a fresh callbacks object holding
 * the application context and a weak reference to the caller's listener, then start or restart the
 * matching loader. onCreateLoader maps each id to a CursorLoader against a ResortContentProvider
 * URI, with search handled by a nested loader that may add geocoded coordinates to its selection
 * arguments. Finished and reset cursors are forwarded to the listener with the loader id, so one
 * listener can tell the lists apart.
 */
package com.valrivio.snowreport.loader;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;

import com.valrivio.snowreport.database.DatabaseHelper;
import com.valrivio.snowreport.database.ResortContentProvider;
import com.valrivio.snowreport.utils.DeviceUtils;
import com.lanvenix.uberutils.UberLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class ResortsLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String SEARCH_LOADER_QUERY_KEY = "query_key";
    private final Context mContext;
    /**
     * Held weakly, so this object does not keep the listener alive; once it is collected, results
     * are silently dropped.
     */
    private final WeakReference<Callbacks> mListenerRef;

    public static interface Callbacks {

        void onLoadFinished(int id, Cursor cursor);

        void onLoaderReset(int id);
    }

    public ResortsLoaderCallbacks(Context context, Callbacks listener) {
        mContext = context;
        mListenerRef = new WeakReference<Callbacks>(listener);
    }

    public static void loadNearbyResorts(ActionBarActivity activity, Location location,
            Callbacks listener) {
        // The application context is stored instead of the activity, so loaders do not pin the
        // activity.
        Context context = activity.getApplicationContext();
        LoaderManager loaderManager = activity.getSupportLoaderManager();

        double currentLongitude = location.getLongitude();
        double currentLatitude = location.getLatitude();
        // The current coordinates are handed to DatabaseHelper before the loader starts or
        // restarts.
        DatabaseHelper.setNearbyCalculationColumns(currentLatitude, currentLongitude);

        Loader<Cursor> loader = loaderManager.getLoader(LoaderIds.NEARBY_RESORTS_LOADER);
        ResortsLoaderCallbacks loaderCallbacks = new ResortsLoaderCallbacks(context, listener);
        // initLoader would reuse an existing loader and its old result, so an existing nearby
        // loader is restarted to query again with the new location.
        if (loader == null) {
            loaderManager.initLoader(LoaderIds.NEARBY_RESORTS_LOADER, null, loaderCallbacks);
        }
        else {
            loaderManager.restartLoader(LoaderIds.NEARBY_RESORTS_LOADER, null, loaderCallbacks);
        }
    }

    public static void loadDefaultResorts(ActionBarActivity activity, Callbacks listener) {
        Context context = activity.getApplicationContext();
        LoaderManager loaderManager = activity.getSupportLoaderManager();

        ResortsLoaderCallbacks loaderCallbacks = new ResortsLoaderCallbacks(context, listener);
        // initLoader reuses an existing default loader and its data, so repeated calls do not
        // query again.
        loaderManager.initLoader(LoaderIds.DEFAULT_RESORTS_LOADER, null, loaderCallbacks);
    }

    public static void initSearchResorts(ActionBarActivity activity, Callbacks listener, String query) {
        Context context = activity.getApplicationContext();
        LoaderManager loaderManager = activity.getSupportLoaderManager();

        Bundle bundle = new Bundle();
        bundle.putString(SEARCH_LOADER_QUERY_KEY, query);

        ResortsLoaderCallbacks loaderCallbacks = new ResortsLoaderCallbacks(context, listener);
        // If a search loader already exists, initLoader keeps it and its earlier query and ignores
        // this bundle; restartSearchResorts is the way to apply a new query.
        loaderManager.initLoader(LoaderIds.SEARCH_RESORTS_LOADER, bundle, loaderCallbacks);
    }

    public static void restartSearchResorts(ActionBarActivity activity, Callbacks listener, String query) {
        Context context = activity.getApplicationContext();
        LoaderManager loaderManager = activity.getSupportLoaderManager();

        Bundle queryBundle = new Bundle();
        queryBundle.putString(SEARCH_LOADER_QUERY_KEY, query);

        ResortsLoaderCallbacks loaderCallbacks = new ResortsLoaderCallbacks(context, listener);
        // restartLoader discards any running search loader and creates a new one from this
        // bundle's query.
        loaderManager.restartLoader(LoaderIds.SEARCH_RESORTS_LOADER, queryBundle, loaderCallbacks);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An id not matched below leaves this null, and null is returned.
        CursorLoader loader = null;

        switch (id) {
            case LoaderIds.NEARBY_RESORTS_LOADER: {
                String selection = "SELECT *,";
                String[] selectionArgs = new String[] {};
                loader = new CursorLoader(mContext, ResortContentProvider.NEARBY_URI,
                        null, selection, selectionArgs, null);
                break;
            }

            case LoaderIds.DEFAULT_RESORTS_LOADER: {
                loader = new CursorLoader(mContext, ResortContentProvider.DEFAULT_URI,
                        null, null, null, null);
                break;
            }

            case LoaderIds.SEARCH_RESORTS_LOADER: {
                // The search id expects args carrying the query under SEARCH_LOADER_QUERY_KEY, as
                // both search entry points supply.
                String query = args.getString(SEARCH_LOADER_QUERY_KEY);
                loader = new SearchResortsLoader(mContext, query);
                break;
            }
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Callbacks listener = mListenerRef.get();
        if (listener != null) {
            listener.onLoadFinished(loader.getId(), cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Callbacks listener = mListenerRef.get();
        if (listener != null) {
            listener.onLoaderReset(loader.getId());
        }
    }

    private static class SearchResortsLoader extends CursorLoader {

        private String mQuery;

        private SearchResortsLoader(Context context, String query) {
            super(context, ResortContentProvider.CONTENT_URI, null, null, null, null);
            mQuery = query;
        }

        @Override
        public Cursor loadInBackground() {
            // Selection arguments are reset to the query alone on every load, so coordinates from
            // an earlier geocode never carry over.
            setSelectionArgs(new String[] {
                    mQuery});

            // Geocoding is tried only when a Geocoder exists, the network is up and the query has
            // at least two characters: "Ta" qualifies, "T" does not.
            if (Geocoder.isPresent() && DeviceUtils.isNetworkAvailable(getContext()) && mQuery.length() >= 2) {
                Geocoder gc = new Geocoder(getContext(), Locale.getDefault());
                try {
                    List<Address> addresses = gc.getFromLocationName(mQuery, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address addr = addresses.get(0);
                        UberLog.i("SEARCH", "Search using geocode: " + addr.toString());
                        // With a match the arguments become three strings: the query, then the
                        // first address's latitude and longitude.
                        setSelectionArgs(new String[] {
                                mQuery,
                                Double.toString(addr.getLatitude()),
                                Double.toString(addr.getLongitude())});
                    }
                }
                catch (IOException e) {
                    // On failure the one-argument form set above stays in place and the load
                    // continues.
                    UberLog.e("SEARCH", e, "Unable to obtain geo address for query: " + mQuery);
                }
            }

            return super.loadInBackground();
        }
    }
}
