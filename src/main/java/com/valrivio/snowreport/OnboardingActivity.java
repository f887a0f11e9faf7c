package com.valrivio.snowreport;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valrivio.snowreport.database.FavoriteResortsRegistry;
import com.valrivio.snowreport.database.ResortContentProvider;
import com.valrivio.snowreport.fragment.LocationAlertDialogFragment;
import com.valrivio.snowreport.loader.LoaderIds;
import com.valrivio.snowreport.loader.ResortsLoaderCallbacks;
import com.valrivio.snowreport.location.LocationHelper;
import com.valrivio.snowreport.manager.FavoriteResortRegistryManager;
import com.valrivio.snowreport.ui.EmptyViewHolder;
import com.valrivio.snowreport.utils.SharedPreferencesUtil;
import com.valrivio.snowreport.utils.UserLocationUtil;
import com.lanvenix.location.LocationUtility;
import com.lanvenix.uberutils.UberLog;

import java.lang.ref.WeakReference;

/**
 * This activity runs when the app is first installed and run. It detects the
 * users location and shows a listview with nearby resorts. It also allows you
 * to search for a resort to favorite as well.
 */
public class OnboardingActivity extends BaseActivity implements
        ResortsLoaderCallbacks.Callbacks, View.OnClickListener {

    /** Logger tag. */
    private static final String LOG_TAG = OnboardingActivity.class
            .getSimpleName();

    /** Search resorts button. */
    private Button mSearchBtn;

    /** Continue button to go to favorites list. */
    private Button mContinueBtn;

    /** The first introduction text. */
    private TextView mOnboardingIntroP1;

    /** The second introduction text. */
    private TextView mOnboardingIntroP2;

    /** List view of resorts. */
    private ListView mResortsListView;

    /** List view cursor adapter. */
    private CursorAdapter mSimpleCursorAdapter;

    /** Empty view holder. */
    private EmptyViewHolder mEmptyViewHolder;

    /** The current location of the user. */
    private Location mCurrentLocation;

    /** Our location utility instance. */
    private LocationUtility mLocationUtility;

    /**
     * The {@link LocationListener} implementation which receives location change
     * updates.
     */
    private ResortsLocationListener mLocationListener;

    /**
     * In onPause, we null out the handler to avoid leaking the activity. In
     * postShowUnableToObtainLocation, we check if the handler has been nullified
     * before posting.
     */
    private Handler mHandler;

    /**
     * This is the callback we run if the user's location cannot be detected.
     */
    private final Runnable mUnableToObtainLocationCallback = new Runnable() {
        // Posted only through mHandler, so it runs on the main thread and never runs after onPause
        // has removed it.
        @Override
        public void run() {
            onUnableToObtainLocation();
        }
    };

    /**
     * Starts this activity.
     * 
     * @param context
     *            - the context
     * @return - the intent
     */
    public static Intent startActivityIntent(Context context) {
        Intent startIntent = new Intent(context, OnboardingActivity.class);

        return startIntent;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.onboarding_activity;
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.onboarding_title);
    }

    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setLogo(R.drawable.ab_logo);

        mResortsListView = (ListView) findViewById(R.id.resorts_list_view);
        View emptyView = findViewById(android.R.id.empty);

        // Inflated against the list so it gets list layout params, but not attached: addHeaderView
        // below adds it.
        View onboardingIntro = LayoutInflater.from(this).inflate(R.layout.onboarding_list_header, mResortsListView, false);

        mOnboardingIntroP1 = (TextView) onboardingIntro.findViewById(R.id.onboarding_intro_p1);
        mOnboardingIntroP2 = (TextView) onboardingIntro.findViewById(R.id.onboarding_intro_p2);

        mEmptyViewHolder = new EmptyViewHolder(emptyView);
        // The list stays hidden while it has no rows, so the empty view's spinner and messages
        // show instead.
        mResortsListView.setEmptyView(emptyView);

        mResortsListView.addHeaderView(onboardingIntro);

        mSearchBtn = (Button) findViewById(R.id.search_btn);
        mContinueBtn = (Button) findViewById(R.id.continue_btn);
        mSearchBtn.setOnClickListener(this);
        mContinueBtn.setOnClickListener(this);

        // Runs once per creation; onResume asks again only for a request that onPause cancelled.
        attemptToObtainLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new handler each time the activity resumes; posting is only possible between onResume
        // and onPause.
        mHandler = new Handler();

        // onPause cancelled a request that had no answer yet: ask again.
        if (mLocationUtility == null && mLocationListener != null) {
            attemptToObtainLocation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Order matters: stop further location callbacks, drop any pending posted callback, then
        // null the handler so later posts are ignored. A pending request keeps its listener, so
        // onResume starts it again.
        cancelAttemptToObtainLocation();
        mLocationUtility = null;
        mHandler.removeCallbacks(mUnableToObtainLocationCallback);
        mHandler = null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.continue_btn) {
            // Both buttons mark onboarding done. Only Continue finishes this screen, so Back from
            // search returns here.
            SharedPreferencesUtil.setOnboardingComplete(true);
            Intent startIntent = FavoriteResortsActivity.getIntentStartMe(this);

            startActivity(startIntent);

            finish();

        } else if (v.getId() == R.id.search_btn) {
            SharedPreferencesUtil.setOnboardingComplete(true);

            Intent startIntent = SearchResortsActivity.getIntentStartMe(this);

            startActivity(startIntent);
        }
    }

    @Override
    public void onLoadFinished(int loaderId, Cursor cursor) {
        if (cursor != null) {
            // Lets a change notified on ResortContentProvider.CONTENT_URI reach this cursor.
            cursor.setNotificationUri(getContentResolver(),
                    ResortContentProvider.CONTENT_URI);
        }

        populateListWithLoadResults(loaderId, cursor);
    }

    @Override
    public void onLoaderReset(int loaderId) {
        UberLog.e(LOG_TAG, "Swapping Cursor in on loader reset with loader id: " + loaderId);
        if (mSimpleCursorAdapter != null) {
            // Drops the adapter's reference to the old cursor before the loader releases it.
            // swapCursor does not close it.
            mSimpleCursorAdapter.swapCursor(null);
        }
    }

    /**
     * Populate the list with the load results.
     * 
     * @param loaderId
     *            - the loader id that returned the results.
     * @param cursor
     *            - the data cursor.
     */
    private void populateListWithLoadResults(int loaderId, Cursor cursor) {
        // Set before the swap so an empty result shows this message, not the spinner. The message
        // quotes both button labels.
        mEmptyViewHolder.showNoResults(getString(
                R.string.onboarding_no_resorts_found, mContinueBtn.getText(),
                mSearchBtn.getText()));
        mEmptyViewHolder.hideLoadingSpinner();
        mResortsListView.setVisibility(View.VISIBLE);

        // Loader id 200 delivers the nearby resorts
        int introTextResId = (loaderId == LoaderIds.NEARBY_RESORTS_LOADER)
                ? R.string.onboarding_found_nearby_resorts_p1
                : R.string.onboarding_no_nearby_resorts_p1;

        mOnboardingIntroP1.setText(introTextResId);
        String p2Text = getString(R.string.onboarding_add_resorts_p2,
                mContinueBtn.getText());
        mOnboardingIntroP2.setText(p2Text);

        final String[] from = new String[] {
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2 };
        final int[] to = new int[] { R.id.resort_name, R.id.resort_town };

        // The adapter is built on the first result and reused. Later results only swap cursors. On
        // the first call the swap gets the same cursor and changes nothing.
        if (mSimpleCursorAdapter == null) {
            mSimpleCursorAdapter = new ResortsSimpleCursorAdapter(this,
                    R.layout.search_result_list_item,
                    cursor,
                    from,
                    to);

            mResortsListView.setAdapter(mSimpleCursorAdapter);
        }

        UberLog.d(LOG_TAG, "Swapping Cursor in populate ui with results from loader id: " + loaderId);

        mSimpleCursorAdapter.swapCursor(cursor);
    }

    /**
     * A true result means the location arrives later through mLocationListener. A false result
     * falls back to the last persisted location, then to default resorts.
     */
    private void attemptToObtainLocation() {
        mResortsListView.setVisibility(View.GONE);
        mEmptyViewHolder.showLoadingSpinner(R.string.obtaining_location);

        mLocationUtility = LocationHelper.getLocationUtility(this);
        mLocationListener = new ResortsLocationListener(this);

        boolean locationLookupSuccess = mLocationUtility.getSingleLocation(this,
                mLocationListener);

        if (!locationLookupSuccess) {
            Location persistedLocation = UserLocationUtil.retrievePersistedUserLocation(this);

            if (persistedLocation != null) {
                mCurrentLocation = persistedLocation;
                fetchNearbyResorts();
            } else {
                onUnableToObtainLocation();
            }
        }
    }

    private void cancelAttemptToObtainLocation() {
        // Both are set only while a single-location request is pending. The callbacks clear them.
        if ((mLocationUtility != null) && (mLocationListener != null)) {
            mLocationUtility.cancelLocationRequests(mLocationListener);
        }
    }

    /**
     * The single request is complete, so clearing these makes a later cancel in onPause a no-op.
     */
    void onLocationChanged(Location newLocation) {
        mLocationUtility = null;
        mLocationListener = null;
        UberLog.d(LOG_TAG, "onLocationChanged(" + newLocation + ")");

        mCurrentLocation = newLocation;

        if (newLocation != null) {
            // Nearby favorites are seeded only when the user has none, so existing favorites are
            // never replaced.
            if (!FavoriteResortsRegistry.hasFavoriteResorts(this)) {
                FavoriteResortRegistryManager.setupNearbyFavoritesAsync(newLocation);
            }

            fetchNearbyResorts();
        } else {
            // Goes through the handler, so nothing happens if the activity is paused.
            postShowUnableToObtainLocation();
        }
    }

    /**
     * Unlike a null location, this path runs right away, not through the handler. It reuses any
     * location already held, otherwise default resorts load.
     */
    void onLocationProviderDisabled() {
        mLocationUtility = null;
        mLocationListener = null;
        if (mCurrentLocation != null) {
            fetchNearbyResorts();
        } else {
            onUnableToObtainLocation();
        }
    }

    private void postShowUnableToObtainLocation() {
        if (mHandler != null) {
            mHandler.post(mUnableToObtainLocationCallback);
        }
    }

    /**
     * Default resorts always load. Default favorites are seeded only when none exist. The dialog
     * shows until the user has dismissed it.
     */
    void onUnableToObtainLocation() {
        if (!FavoriteResortsRegistry.hasFavoriteResorts(this)) {
            FavoriteResortRegistryManager.setupDefaultFavoritesAsync();
        }

        fetchDefaultResorts();

        if (!SharedPreferencesUtil.isLocationSettingsDialogDismissed()) {
            // don't show this if parent/async caller activity has been closed
            if (isFinishing()) {
                return;
            }
            showLocationDisabledDialog();
        }
    }

    private void fetchNearbyResorts() {
        // Without a location this does nothing, and no spinner is shown.
        if (mCurrentLocation != null) {
            mEmptyViewHolder.showLoadingSpinner(R.string.onboarding_loading_nearby_resorts);
            ResortsLoaderCallbacks.loadNearbyResorts(this, mCurrentLocation,
                    this);
        }
    }

    private void fetchDefaultResorts() {
        mEmptyViewHolder.showLoadingSpinner(R.string.onboarding_loading_default_resorts);
        ResortsLoaderCallbacks.loadDefaultResorts(this,
                this);
    }

    /**
     * Shows an alert dialog displaying the fact the the user's location services
     * are turned off.
     */
    private void showLocationDisabledDialog() {
        DialogFragment newFragment = LocationAlertDialogFragment.newInstance(R.string.location_services_turned_off);
        newFragment.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * This {@link LocationListener} implementation persists the detected
     * location and forwards location events to the activity.
     */
    private static class ResortsLocationListener implements LocationListener {

        /** Weak reference to the owning activity. */
        private final WeakReference<OnboardingActivity> mActivityRef;

        public ResortsLocationListener(OnboardingActivity activity) {
            mActivityRef = new WeakReference<OnboardingActivity>(activity);
        }

        @Override
        public void onLocationChanged(Location location) {
            OnboardingActivity activity = mActivityRef.get();

            // If the activity is gone, the event is dropped and nothing is persisted.
            if (activity != null) {
                // Persist location.
                UserLocationUtil.persistUserLocation(location, activity);
                // The location is persisted first, so a later attempt whose lookup fails can fall
                // back to it.
                activity.onLocationChanged(location);
            }
        }

        /**
         * Only a disabled provider changes the flow, so these events are ignored.
         */
        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            OnboardingActivity activity = mActivityRef.get();

            if (activity != null) {
                activity.onLocationProviderDisabled();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
