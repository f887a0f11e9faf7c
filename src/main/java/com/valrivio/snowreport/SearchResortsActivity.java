/*
 * Lists ski resorts either near the user's location or matching text typed into the search field,
 * and lets the user open a resort's detail or see the listed resorts on a map. On resume it starts
 * a single location request through a weakly held listener, and falls back to a persisted location
 * if the request cannot start. A location arriving or a pause in typing leads to fetchResults,
 * which picks the search or nearby loader and records its id in mCurrentLoaderId. onLoadFinished
 * ignores results from any other loader, then swaps the cursor into the adapter and refreshes the
 * map menu item. mHandler exists only between onResume and onPause and carries both the debounced
 * fetch and the unable-to-locate callback.
 */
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
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.valrivio.snowreport.database.ResortContentProvider;
import com.valrivio.snowreport.fragment.LocationAlertDialogFragment;
import com.valrivio.snowreport.loader.LoaderIds;
import com.valrivio.snowreport.loader.ResortsLoaderCallbacks;
import com.valrivio.snowreport.location.LocationHelper;
import com.valrivio.snowreport.model.Resort;
import com.valrivio.snowreport.model.ResortDetail;
import com.valrivio.snowreport.omniture.TrackPageViewEvent;
import com.valrivio.snowreport.ui.EmptyViewHolder;
import com.valrivio.snowreport.utils.LocationResortUtil;
import com.valrivio.snowreport.utils.SharedPreferencesUtil;
import com.valrivio.snowreport.utils.UserLocationUtil;
import com.lanvenix.location.LocationUtility;
import com.lanvenix.uberutils.UberLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SearchResortsActivity extends BaseActivity implements View.OnKeyListener, ResortsLoaderCallbacks.Callbacks,
        TextWatcher {
    private static final String LOG_TAG = "SearchResorts";
    private static final String SAVED_INSTANCE_LOCATION = "saved_instance_location";
    /**
     * Milliseconds of typing pause before a fetch runs; beforeTextChanged and afterTextChanged use
     * it to debounce edits.
     */
    private static final long RESULTS_FETCH_DELAY = 500;

    private CursorAdapter mSimpleCursorAdapter;
    private EditText mSearchEditText;
    private ListView mResortsListView;
    private EmptyViewHolder mEmptyViewHolder;
    /**
     * Last known location, set by the location callback, by the persisted fallback or from saved
     * state, and read by the nearby fetch and the map.
     */
    private Location mCurrentLocation;
    /**
     * The same cursor last handed to the adapter by the current loader; the item click listener
     * reads rows from it and onLoaderReset clears it.
     */
    private Cursor mCursor;
    /**
     * Id of the loader whose results should be shown; onLoadFinished drops results from any other
     * id, e.g. a nearby load that finishes after the user has typed a query.
     */
    private int mCurrentLoaderId;

    private Handler mHandler;

    private LocationUtility mLocationUtility;
    private ResortsLocationListener mLocationListener;

    /**
     * Posted from onLocationChanged when the location is null, so the list clear and the dialog
     * run as a separate message on the main thread.
     */
    private final Runnable mUnableToObtainLocationCallback = new Runnable() {
        @Override
        public void run() {
            onUnableToObtainLocation();
        }
    };

    /**
     * The debounced fetch also refreshes the title, which depends on whether the field holds text.
     */
    private final Runnable mFetchResultsCallback = new Runnable() {
        @Override
        public void run() {
            fetchResults();
            invalidateActionBarTitle();
        }
    };

    /**
     * Single top plus clear top: if an instance already sits in the task, the activities above it
     * are cleared and that instance is reused rather than stacked again.
     */
    public static Intent getIntentStartMe(Context context) {
        Intent intent = new Intent(context, SearchResortsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResortsListView = (ListView) findViewById(R.id.resorts_list_view);
        View view = findViewById(android.R.id.empty);
        mEmptyViewHolder = new EmptyViewHolder(view);
        // The list shows this view whenever the adapter is absent or empty, so EmptyViewHolder's
        // spinner and messages appear in place of rows.
        mResortsListView.setEmptyView(view);
        mResortsListView.setOnItemClickListener(new ListItemOnClickListener());

        mSearchEditText = (EditText) findViewById(R.id.search_edit_text);
        // The text watcher is added in onResume instead, because its callbacks need mHandler,
        // which exists only while resumed.
        mSearchEditText.setOnKeyListener(this);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_resorts_menu, menu);
		MenuItem item = menu.findItem(R.id.view_as_map_item);

        // The map item appears only once a load has put at least one row in the adapter;
        // configureMapButton invalidates the menu after every load so this test runs again.
        if ((mResortsListView != null && mResortsListView.getAdapter() != null && mResortsListView.getAdapter().getCount() >= 1)) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		switch (item.getItemId()) {

		// Up goes to the declared parent activity: in a new task with a built back stack when this
		// activity runs outside the app's task, otherwise by clearing back to the existing parent.
		case android.R.id.home:
			Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                // This activity is not part of the application's task, so create a new task
                // with a synthesized back stack.
                TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
            } else {
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                finish();//return to the activity we called into
            }
			break;

		case R.id.view_as_map_item:
			showMap();
			break;
		default:
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh Handler on each resume; onPause removes both callbacks and drops it, so nothing
        // posted here runs while paused.
        mHandler = new Handler();
        mSearchEditText.addTextChangedListener(this);

        new TrackPageViewEvent("search").trackEvent(getApplication());

        // Every resume starts a new location request, so returning to the screen refreshes the
        // nearby list.
        attemptToObtainLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mSearchEditText.removeTextChangedListener(this);

        // Stops a pending location request so its listener does not call back while paused; once a
        // reply has come, both references are already null and this does nothing.
        cancelAttemptToObtainLocation();
        mHandler.removeCallbacks(mUnableToObtainLocationCallback);
        mHandler.removeCallbacks(mFetchResultsCallback);
        mHandler = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the location across recreation, so onLocationProviderDisabled can still fall back
        // to it when no new fix arrives.
        outState.putParcelable(SAVED_INSTANCE_LOCATION, mCurrentLocation);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mCurrentLocation = savedInstanceState.getParcelable(SAVED_INSTANCE_LOCATION);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected String getActionBarTitle() {
	    final int titleResourceId;

	    if (mSearchEditText != null && mSearchEditText.getText().length() > 0) {
            titleResourceId = R.string.search_results_text;
        } else {
            // Default to showing 'Resorts Near You' as the title
            titleResourceId = R.string.resorts_nearby_title;
        }
		return getString(titleResourceId);
	}

    @Override
    protected String getScreenName() {
        return getString(R.string.screen_name_search);
    }

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		boolean result = false;
		int eventAction = event.getAction();

		// Only need to track the down event so we don't track
		// both actions
		if ((eventAction == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
			// Enter only hides the keyboard, since searching is driven by the text watcher;
			// returning true consumes the key.
			hideKeyboard();
			result = true;
		}
		return result;
	}

    void hideKeyboard() {
        if (mSearchEditText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
        }
    }

    private void attemptToObtainLocation() {
        // The spinner stays up while waiting and is later replaced by results or by the
        // cannot-determine message.
        mEmptyViewHolder.showLoadingSpinner(R.string.obtaining_location);

        mLocationUtility = LocationHelper.getLocationUtility(this);
        mLocationListener = new ResortsLocationListener(this);
        // getSingleLocation returns false when it could not start a request; when it returns true,
        // the result arrives later through the listener.
        boolean locationLookupSuccess = mLocationUtility.getSingleLocation(this, mLocationListener);

        if (!locationLookupSuccess) {
            // If we failed to start a location request, try to pull a saved
            // location from SharedPreferences to use as our location.
            Location persistedLocation = UserLocationUtil.retrievePersistedUserLocation(this);

            if (persistedLocation != null) {
                mCurrentLocation = persistedLocation;
                fetchNearbyResorts();
            } else {
                showUnableToObtainLocation();
            }
        }
    }

    private void cancelAttemptToObtainLocation() {
        if (mLocationUtility != null && mLocationListener != null) {
            mLocationUtility.cancelLocationRequests(mLocationListener);
        }
    }

    /**
     * Called once the single request replies, so the utility and listener are dropped and onPause
     * has nothing to cancel. A fix goes through fetchResults rather than straight to the nearby
     * load, so text typed while waiting still takes priority.
     */
    void onLocationChanged(final Location newLocation) {
        mLocationUtility = null;
        mLocationListener = null;
        mCurrentLocation = newLocation;

        if (newLocation != null) {
            fetchResults();
        } else {
            // Posted rather than run directly, and skipped while paused because mHandler is then
            // null.
            postShowUnableToObtainLocation();
        }
    }

    /**
     * The provider was turned off before a fix came: a location restored from saved state still
     * gives a nearby list, and without one the failure message and possibly the dialog show.
     */
    void onLocationProviderDisabled() {
        mLocationUtility = null;
        mLocationListener = null;

        if (mCurrentLocation != null) {
            fetchNearbyResorts();
        } else {
            showUnableToObtainLocation();
        }
    }

    private void postShowUnableToObtainLocation() {
        if (mHandler != null) {
            mHandler.post(mUnableToObtainLocationCallback);
        }
    }

    private void showUnableToObtainLocation() {
        if (mEmptyViewHolder != null) {
            mEmptyViewHolder.showNoResults(R.string.cannot_determine_location);
        }

        // The dialog is offered only while the stored dismissed flag is unset and this window is
        // active.
        if (!SharedPreferencesUtil.isLocationSettingsDialogDismissed() && getWindow().isActive()) {
            showLocationDisabledDialog();
        }
    }

    private void fetchResults() {
        final String query;
        if (mSearchEditText != null) {
            // Trimmed, so a field holding only spaces counts as empty and shows nearby resorts.
            query = mSearchEditText.getText().toString().trim();
        } else {
            query = "";
        }

        if (query.length() > 0) {
            // Sets the message the empty view shows if the search returns no rows, then puts the
            // spinner over it.
            mEmptyViewHolder.showNoResults(R.string.no_results);
            mEmptyViewHolder.showLoadingSpinner(R.string.search_resorts_loading);

            // Recorded before the restart so that onLoadFinished accepts this loader's results.
            mCurrentLoaderId = LoaderIds.SEARCH_RESORTS_LOADER;
            ResortsLoaderCallbacks.restartSearchResorts(this, this, query);
        } else {
            // The id is set even when there is no location, so a late search result is dropped
            // once the field has been cleared.
            mCurrentLoaderId = LoaderIds.NEARBY_RESORTS_LOADER;
            fetchNearbyResortsIfPossible();
        }
    }

    private void fetchNearbyResortsIfPossible() {
        if (mCurrentLocation != null) {
            fetchNearbyResorts();
        } else {
            onUnableToObtainLocation();
        }
    }

    private void fetchNearbyResorts() {
        mEmptyViewHolder.showLoadingSpinner(R.string.search_resorts_loading);

        mCurrentLoaderId = LoaderIds.NEARBY_RESORTS_LOADER;
        ResortsLoaderCallbacks.loadNearbyResorts(this, mCurrentLocation, this);
    }

    void onUnableToObtainLocation() {
        UberLog.d(LOG_TAG, "Swapping null Cursor in fetch nearby resorts - unable to obtain location");

        // Clears the list so no stale rows remain under the cannot-determine message.
        if (mSimpleCursorAdapter != null) {
            mSimpleCursorAdapter.swapCursor(null);
        }

        showUnableToObtainLocation();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        UberLog.d(LOG_TAG, "onTextChanged");
        // onTextChanged is triggered too often to actually fetch;
        // the handler controls fetching from afterTextChanged instead
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Each edit cancels the pending fetch and afterTextChanged posts a new one, so only the
        // last edit's fetch survives: three letters typed 200 ms apart give one fetch, 500 ms
        // after the third.
        mHandler.removeCallbacks(mFetchResultsCallback);
    }

    @Override
    public void afterTextChanged(Editable s) {
        mHandler.postDelayed(mFetchResultsCallback, RESULTS_FETCH_DELAY);
    }

    private void configureMapButton() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Turns the adapter's current rows into Resort objects for the map, or sends an empty list
     * when there is no adapter yet; the boolean tells the map whether the field is empty, meaning
     * the rows are the nearby set.
     */
    private void showMap() {
        // Create intent to display map
        ArrayList<Resort> resorts;
        ResortsSimpleCursorAdapter cursorAdapter = (ResortsSimpleCursorAdapter) mResortsListView.getAdapter();
        if (cursorAdapter != null) {
            Cursor cursor = cursorAdapter.getCursor();
            resorts = LocationResortUtil.buildResortListFromCursor(cursor);
        } else {
            resorts = new ArrayList<>();
        }
        Intent mapIntent = ResortMapActivity.startActivityIntent(this, resorts, mSearchEditText.getText().length() < 1, mCurrentLocation);
        startActivity(mapIntent);
    }

    // This is called when the suggestions have been fetch from the database and bound to the adapter.
    private void populateListWithLoadResults(final int loaderId, final Cursor cursor) {
        // The provider's two suggestion text columns fill the name and town views of each row.
        String[] from = new String[] { SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2 };
        int[] to = new int[] { R.id.resort_name, R.id.resort_town };

        // The adapter is built once, with the first cursor, and attached; later loads only swap
        // new cursors into it.
        if (mSimpleCursorAdapter == null) {
            mSimpleCursorAdapter = new ResortsSimpleCursorAdapter(this, R.layout.search_result_list_item, cursor, from, to);
            mResortsListView.setAdapter(mSimpleCursorAdapter);
        }

        UberLog.d(LOG_TAG, "Swapping Cursor in populate ui with results from loader id: " + loaderId);

        // The load is over: an empty result shows the message that fetchResults set, not the spinner.
        mEmptyViewHolder.showNoResults();
        mSimpleCursorAdapter.swapCursor(cursor);

        configureMapButton();
    }

    @Override
    protected int getLayoutResourceId() {

        return R.layout.search_resorts_activity;
    }

    @Override
    public void onLoadFinished(int loaderId, Cursor cursor) {
        // Registers the cursor for change notifications on the provider's URI, so it is told when
        // resort data changes.
        if (cursor != null) {
            cursor.setNotificationUri(getContentResolver(), ResortContentProvider.CONTENT_URI);
        }

        if (loaderId == mCurrentLoaderId) {
            populateListWithLoadResults(loaderId, cursor);
            mCursor = cursor;
        }
    }

    @Override
    public void onLoaderReset(int loaderId) {
        UberLog.e(LOG_TAG, "Swapping Cursor in on loader reset with loader id: " + loaderId);

        if (mSimpleCursorAdapter != null) {
            mSimpleCursorAdapter.swapCursor(null);
        }

        // A reset loader is about to release its cursor, so both the adapter and the click
        // listener drop their reference to it.
        mCursor = null;
    }

    private void showLocationDisabledDialog() {
        DialogFragment newFragment = LocationAlertDialogFragment.newInstance(
                R.string.location_services_turned_off);
        newFragment.show(getSupportFragmentManager(), "dialog");
    }

	/**
	 * Uses the cursor position stored in the row's view holder, reads that row from mCursor, then
	 * moves the cursor back so the adapter's position is left unchanged.
	 */
	private class ListItemOnClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ResortsSimpleCursorAdapter.ViewHolder viewHolder = (ResortsSimpleCursorAdapter.ViewHolder) view.getTag();
            int cursorPosition = viewHolder.getCursorPosition();

            if (mCursor != null) {
                int previousPosition = mCursor.getPosition();
                mCursor.moveToPosition(cursorPosition);
                ResortDetail resortDetail = new ResortDetail(mCursor);
                mCursor.moveToPosition(previousPosition);

                startActivity(ResortDetailActivity.startActivityIntent(getApplicationContext(), resortDetail));
            }

		}
    }

    /**
     * Holds the activity weakly so a pending location request does not keep a destroyed activity
     * in memory; a reply that comes after the activity is gone is ignored.
     */
    private static class ResortsLocationListener implements LocationListener {
        private final WeakReference<SearchResortsActivity> mActivityRef;

        public ResortsLocationListener(final SearchResortsActivity activity) {
            mActivityRef = new WeakReference<SearchResortsActivity>(activity);
        }

        @Override
        public void onLocationChanged(Location location) {
            SearchResortsActivity activity = mActivityRef.get();
            if (activity != null) {
                // Saved first, so a later request that cannot start can fall back to it in
                // attemptToObtainLocation.
                UserLocationUtil.persistUserLocation(location, activity);
                activity.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {
            SearchResortsActivity activity = mActivityRef.get();
            if (activity != null) {
                activity.onLocationProviderDisabled();
            }
        }
    }
}
