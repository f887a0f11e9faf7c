/*
 * Runs the main screen, whose content container holds either a swipeable pager of favorite resorts
 * or a list of them, alongside a navigation drawer and an action-bar badge counting unread inbox
 * messages. The current mode and the last primary resort's id and name live in a private
 * preferences file; onCreate reads them back and the fragment callbacks rewrite them. Each
 * fragment callback updates the resort fields first, then setListModeEnabled swaps the fragment
 * onto the back stack. Title and menu are then invalidated so getActionBarTitle and
 * onCreateOptionsMenu recompute from drawer state, mode and unread count. The inbox listener is
 * attached only between onResume and onPause.
 */
package com.valrivio.snowreport;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valrivio.snowreport.fragment.ConfirmationDialogFragment;
import com.valrivio.snowreport.fragment.FavoriteResortsListFragment;
import com.valrivio.snowreport.fragment.FavoriteResortsViewPagerFragment;
import com.valrivio.snowreport.fragment.NoNetworkDialogFragment;
import com.valrivio.snowreport.fragment.ResortInfoFragment;
import com.valrivio.snowreport.loader.BackgroundImageTask;
import com.valrivio.snowreport.messagecenter.InboxActivity;
import com.valrivio.snowreport.model.ResortDetail;
import com.valrivio.snowreport.omniture.TrackAppClickEvent;
import com.valrivio.snowreport.omniture.TrackPageViewEvent;
import com.valrivio.snowreport.ui.DrawerAdapter;
import com.valrivio.snowreport.ui.ResortInfoActionHelper;
import com.valrivio.snowreport.utils.FeedbackUtil;
import com.valrivio.snowreport.utils.LauncherUtils;
import com.valrivio.snowreport.utils.SharedPreferencesUtil;
import com.lanvenix.http.HttpUtil;
import com.lanvenix.uberutils.UberLog;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushManager;
import com.urbanairship.richpush.RichPushMessage;

import java.util.List;

// Main screen. Shows the favorite resorts in a ViewPager. Also shows the user's favorite resorts
// in a ListView.
public class FavoriteResortsActivity extends BaseActivity
        implements FavoriteResortsViewPagerFragment.OnPrimaryResortChangedListener,
        FavoriteResortsListFragment.OnResortSelectedListener,
        FavoriteResortsViewPagerFragment.OnViewAsListClickedListener,
        ResortInfoFragment.OnResortInfoLinkClickListener,
        RichPushInbox.Listener {
    protected static final String LOG_TAG = "FavResortsActivity";

    /**
     * Name of the private preferences file that holds the mode flag and the last primary resort
     * under the three keys below.
     */
    private static final String FAVORITE_RESORTS_PREFERENCES_KEY = "favorite_resorts_prefs";
    private static final String LIST_MODE_ENABLED_KEY = "list_mode_enabled_key";
    private static final String RESORT_NAME_KEY = "resort_name_key";
    private static final String RESORT_ID_KEY = "resort_id_key";

    /**
     * Tracks whether the container currently shows the list fragment; it is written to preferences
     * every time it changes, so the next onCreate restores the same mode.
     */
    private boolean mListModeEnabled;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerAdapter mDrawerAdapter;
    /**
     * Created during construction with this activity; it is used only when a resort info link is
     * clicked and a resort detail is known.
     */
    private ResortInfoActionHelper mResortInfoActionHelper = new ResortInfoActionHelper(this);

    private ResortDetail mResortDetail;
    /**
     * -1 means no resort is known; with -1, setListModeEnabled builds the pager without a starting
     * resort.
     */
    private int mResortId = -1;
    private String mResortName;
    /**
     * Last count from updateRichPushMessages; it sets both the drawer count and the badge text and
     * visibility.
     */
    private int mUnreadMessageCount;

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing instance in the task to the front and delivers
     * onNewIntent to it, instead of stacking a new copy.
     */
    public static Intent getIntentStartMe(Context context) {
        Intent intent = new Intent(context, FavoriteResortsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.favorite_resorts_activity;
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.screen_name_home);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // must requestWindowFeature() before super.onCreate() because Android
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // BaseActivity.onCreate inflates the layout and sets the title; mDrawerLayout is still
        // null here, so getActionBarTitle returns the default drawer title.
        super.onCreate(savedInstanceState);

        // toss that dumb window background
        getWindow().setBackgroundDrawable(null);

        UberLog.d(LOG_TAG, "onCreate() called as opposed to onNewIntent().");

        // The offline dialog is informational only; setup continues, and fragments are still
        // created without a connection.
        if (!HttpUtil.isConnected(this)) {
            NoNetworkDialogFragment.showDialog(getSupportFragmentManager(), R.string.no_internet_connection_found, R.string.network_fail_message);
        }

        // The last saved resort is restored, but its full detail stays null until a fragment
        // reports it, so info link clicks are ignored until then.
        mResortId = getResortIdPreference();
        mResortName = getResortNamePreference();
        mResortDetail = null;

        // Read before the fragment is built, because setListModeEnabled below uses it to choose
        // the fragment type.
        mListModeEnabled = isListModeEnabledPreference();

        // The drawer must exist before setListModeEnabled and before the first
        // updateRichPushMessages call, since both depend on drawer fields.
        setUpDrawer();

        // After recreation the fragment manager restores the previous fragment, so a new one is
        // added only on a fresh start; otherwise each rotation would stack another back stack
        // entry.
        if (getSupportFragmentManager().findFragmentById(R.id.fav_resorts_frag) == null) {
            // Use setListModeEnabled() to set the fragment since it will instantiate
            // the fragment for the current mode.
            setListModeEnabled(mListModeEnabled);
        }

        // setup the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onStop() {
        // Stopping frees the background bitmaps that earlier image loads set aside for reuse.
        super.onStop();
        // Release the recycled background bitmaps
        BackgroundImageTask.clearRecycledBitmaps();
    }

    @Override
    protected void onResume() {
        // BaseActivity.onResume starts the rate timer and sends the screen view, since
        // getScreenName here never returns null.
        super.onResume();

        // Check if GooglePlayServices are supported on this device, then try to display the Push Message Dialog.
        if (GooglePlayServicesHelper.checkPlayServices(this)) {
            // The request to show the dialog will only execute if this is the first launch of the application, so we can disregard the return value.
            displayPushPrompt();
        }

        // omniture
        new TrackPageViewEvent("home").trackEvent(getApplication());

        invalidateActionBarTitle();

        // The count is refreshed before the listener is attached, so changes made while paused
        // still show on resume.
        updateRichPushMessages();
        getRichPushInbox().addListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching here means onUpdateInbox fires only while the screen is in the foreground.
        getRichPushInbox().removeListener(this);
    }

    @Override
    public void onBackPressed() {
        // The first fragment is itself a back stack entry, so popping it would leave the container
        // empty; with one entry left, the activity finishes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            super.onBackPressed();
            // The popped entry shows the previous mode's fragment again; the mode follows it.
            mListModeEnabled = getSupportFragmentManager().findFragmentById(R.id.fav_resorts_frag) instanceof FavoriteResortsListFragment;
            // Persisting the mode from the fragment now in the container keeps the flag and the
            // saved preference in step with what is shown.
            setListModeEnabledPreference(mListModeEnabled);
            invalidateActionBarTitle();
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        UberLog.d(LOG_TAG, "onNewIntent() called, ensuring onCreate() is NOT called unless new for the first time.");
    }

    public void addFavorite(View view) {
        Intent searchIntent = SearchResortsActivity.getIntentStartMe(this);
        startActivity(searchIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs again on each supportInvalidateOptionsMenu call, so drawer state and unread count
        // are read fresh every time.
        getMenuInflater().inflate(R.menu.favorites_menu, menu);

        // figure out if the drawer is open or not
        boolean drawerClosed = !mDrawerLayout.isDrawerOpen(Gravity.START);

        // show the search icon if the drawer is NOT open
        MenuItem searchItem = menu.findItem(R.id.search_item);
        searchItem.setVisible(drawerClosed);

        // show the messages icon if the drawer is NOT open
        MenuItem messagesItem = menu.findItem(R.id.message_badge);
        // The badge uses a custom action view, so its own click listener opens the message center.
        View messageActionView = MenuItemCompat.getActionView(messagesItem);
        TextView messageBadge = (TextView)messageActionView.findViewById(R.id.message_badge_text);
        messageBadge.setText(String.valueOf(mUnreadMessageCount));
        messageActionView.setOnClickListener(mMessageBadgeClickListener);
        // Example: with 3 unread and the drawer closed, the badge reads 3 and is visible; with 0
        // unread, or with the drawer open, it is hidden.
        messagesItem.setVisible(drawerClosed && mUnreadMessageCount > 0);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // The toggle is asked first, so taps on the home button open or close the drawer rather
        // than reaching the switch.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            // if the drawer toggle handled the event, great.
            handled = true;
        } else {
            // otherwise process the event
            switch (item.getItemId()) {
                case R.id.search_item:
                    // Goes through the override below, which opens the resort search screen.
                    onSearchRequested();
                    handled = true;
                    break;
                default:
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    @Override
    public boolean onSearchRequested() {
        Intent searchIntent = SearchResortsActivity.getIntentStartMe(this);
        startActivity(searchIntent);
        // Returning true reports the search request as handled.
        return true;
    }

    @Override
    protected String getActionBarTitle() {
        // Example: with the drawer closed, list mode off and a saved resort name, the title is
        // that name; with list mode on it is the favorites title; with the drawer open, or no name
        // saved, it is the default drawer title.
        String title;
        if (mDrawerLayout == null) {
            // setUpDrawer() might not have been called yet, so we can't
            // calculate the title. just return the default for now
            title = getString(R.string.nav_drawer_title);
        } else if (!mDrawerLayout.isDrawerOpen(Gravity.START)) {
            if (mListModeEnabled) {
                title = getString(R.string.favorite_resorts_title);
            } else {
                if (mResortName != null) {
                    title = mResortName;
                } else {
                    title = getString(R.string.nav_drawer_title);
                }
            }
        } else {
            title = getString(R.string.nav_drawer_title);
        }
        return title;
    }

    /**
     * Wires the drawer list to its adapter and click handler, and registers the toggle as the
     * drawer listener so open and close events reach it.
     */
    private void setUpDrawer() {
        // init drawer widgets
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // create adapter
        mDrawerAdapter = new DrawerAdapter(this);
        // set drawer list view's adapter
        mDrawerList.setAdapter(mDrawerAdapter);

        // set drawer list view's click listener
        mDrawerList.setOnItemClickListener(mDrawerItemClickListener);

        // create drawer toggle
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_navigation_drawer, R.string.nav_drawer_open, R.string.nav_drawer_close) {
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Refreshing title and menu when the drawer closes brings back the resort title
                // and the search and message items hidden while it was open.
                invalidateActionBarTitle();
                supportInvalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateActionBarTitle();
                supportInvalidateOptionsMenu();
            }
        };

        // drawer list view is what initiates the drawer toggle behavior
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Initialized as a field, so it already exists when onCreateOptionsMenu attaches it to the
     * badge view.
     */
    private final View.OnClickListener mMessageBadgeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onMessageCenterSelected();
        }
    };

    /**
     * Maps drawer row positions to the DrawerAdapter index constants.
     */
    private final ListView.OnItemClickListener mDrawerItemClickListener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions 0 and 5, and any past 8, do nothing.
            switch (position) {
                case DrawerAdapter.MESSAGE_CENTER_IDX:
                    onMessageCenterSelected();
                    break;
                case DrawerAdapter.NOTIFICATIONS_IDX:
                    onNotificationsSelected();
                    break;
                case DrawerAdapter.SETTINGS_IDX:
                    onSettingsSelected();
                    break;
                case DrawerAdapter.FEEDBACK_IDX:
                    onFeedbackSelected();
                    break;
                case DrawerAdapter.SHOP_NATIVE_APP_IDX:
                    onShopNativeAppSelected();
                    break;
                case DrawerAdapter.SHOP_STORE_LOCATOR_IDX:
                    onStoreLocatorSelected();
                    break;
                case DrawerAdapter.SHOP_MOBILE_WEB_IDX:
                    onShopMobileWebSelected();
                    break;
                default:
                    // noop
                    break;
            }
        }
    };

    void onMessageCenterSelected() {
        Intent messageCenterIntent = InboxActivity.startActivityIntent(this);
        startActivity(messageCenterIntent);
    }

    void onNotificationsSelected() {
        Intent notificationsIntent = NotificationsActivity.startActivityIntent(this);
        startActivity(notificationsIntent);
    }

    void onFeedbackSelected() {
        FeedbackUtil.startFeedbackActivity(this);
    }

    void onSettingsSelected() {
        Intent settingsActivity = new Intent(this, UserPreferences.class);
        startActivity(settingsActivity);
    }

    void onShopMobileWebSelected() {
        LauncherUtils.launchReiWebsite(this);
    }

    void onShopNativeAppSelected() {
        // Launches the flagship app first, then records one click event with the page tracker and
        // one event with the Google Analytics tracker.
        LauncherUtils.launchReiFlagshipApp(this);

        // omniture tracking
        new TrackAppClickEvent().trackEvent(getApplication());

        // google analytics tracking
        Tracker tracker = ReiSnowReportApplication.getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.event_category_shopping_tab))
                .setAction(getString(R.string.event_action_app_click))
                .build());
    }

    void onStoreLocatorSelected() {
        LauncherUtils.launchStoreLocator(this);
    }

    /**
     * Called by the pager when the primary resort changes; a null detail resets the id to -1 and
     * the name to null, and the mode is unchanged.
     */
    @Override
    public void onPrimaryResortChanged(ResortDetail resortDetail) {
        mResortDetail = resortDetail;
        mResortId = mResortDetail != null ? mResortDetail.getId() : -1;
        mResortName = mResortDetail != null ? mResortDetail.getName() : null;
        setResortPreferences(mResortId, mResortName);
        invalidateActionBarTitle();
    }

    @Override
    public void onResortSelected(ResortDetail resortDetail) {
        mResortDetail = resortDetail;
        mResortId = mResortDetail != null ? mResortDetail.getId() : -1;
        mResortName = mResortDetail != null ? mResortDetail.getName() : null;
        setResortPreferences(mResortId, mResortName);
        // Must come after the id is updated, because setListModeEnabled builds the pager starting
        // on mResortId.
        setListModeEnabled(false);
        invalidateActionBarTitle();
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onResortInfoLinkClick(ResortInfoFragment.ResortInfoDetails resortInfoDetails) {
        // Without a loaded resort detail, info link clicks are dropped.
        if (mResortDetail != null) {
            mResortInfoActionHelper.handleAction(resortInfoDetails, mResortDetail);
        }
    }

    @Override
    public void onViewAsListClicked() {
        setListModeEnabled(true);
        invalidateActionBarTitle();
        supportInvalidateOptionsMenu();
    }

    /**
     * Inbox listener callback; it re-reads the unread count and refreshes the drawer and badge.
     */
    @Override
    public void onUpdateInbox() {
        updateRichPushMessages();
    }

    /**
     * Example: enabled false with mResortId 42 builds a pager starting at resort 42. Every call
     * replaces the container and adds one back stack entry, even when the mode does not change.
     */
    private void setListModeEnabled(boolean enabled) {
        Fragment fragment;
        if (enabled) {
            fragment = FavoriteResortsListFragment.newInstance();
        } else if (mResortId != -1) {
            fragment = FavoriteResortsViewPagerFragment.newInstance(mResortId);
        } else {
            fragment = FavoriteResortsViewPagerFragment.newInstance();
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.fav_resorts_frag, fragment);
        ft.addToBackStack(null);
        ft.commit();

        mListModeEnabled = enabled;
        setListModeEnabledPreference(mListModeEnabled);
    }

    private boolean isListModeEnabledPreference() {
        SharedPreferences prefs = getSharedPreferences(FAVORITE_RESORTS_PREFERENCES_KEY, Context.MODE_PRIVATE);
        return prefs.getBoolean(LIST_MODE_ENABLED_KEY, false);
    }

    private void setListModeEnabledPreference(boolean enabled) {
        SharedPreferences prefs = getSharedPreferences(FAVORITE_RESORTS_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(LIST_MODE_ENABLED_KEY, enabled);
        // Writes through the shared preferences helper, as the other setter does.
        com.lanvenix.uberutils.persistence.SharedPreferencesUtil.apply(editor);
    }

    private int getResortIdPreference() {
        SharedPreferences prefs = getSharedPreferences(FAVORITE_RESORTS_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // Returns -1 when no resort was ever saved, matching the "none" value of mResortId.
        return prefs.getInt(RESORT_ID_KEY, -1);
    }

    private String getResortNamePreference() {
        SharedPreferences prefs = getSharedPreferences(FAVORITE_RESORTS_PREFERENCES_KEY, Context.MODE_PRIVATE);
        return prefs.getString(RESORT_NAME_KEY, null);
    }

    private void setResortPreferences(int resortId, String resortName) {
        SharedPreferences prefs = getSharedPreferences(FAVORITE_RESORTS_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(RESORT_ID_KEY, resortId);
        // A null name removes the key, so getResortNamePreference reads null again afterwards.
        editor.putString(RESORT_NAME_KEY, resortName);
        com.lanvenix.uberutils.persistence.SharedPreferencesUtil.apply(editor);
    }

    // show the unread message count in drawer, and actionbar
    private void updateRichPushMessages() {
        // The unread list is fetched even before the adapter exists; a null list counts as 0.
        List<RichPushMessage> unreadMessages = getRichPushInbox().getUnreadMessages();
        // don't perform operations if drawer adapter hasn't been initialized yet
        if (mDrawerAdapter != null) {
            mUnreadMessageCount = unreadMessages != null ? unreadMessages.size() : 0;
            mDrawerAdapter.setUnreadMessageCount(mUnreadMessageCount);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns whether the prompt was shown, but onResume ignores the result.
     */
    private boolean displayPushPrompt() {
        // If it's the first launch of the application, then we will show the
        // push prompt dialog and return "true".
        boolean shouldShowDialog = SharedPreferencesUtil.isFirstLaunch();
        if (shouldShowDialog) {
            DialogFragment dialog = ConfirmationDialogFragment.newInstance();
            dialog.show(getSupportFragmentManager(), "dialog");
        }
        return shouldShowDialog;
    }

    private static RichPushInbox getRichPushInbox() {
        // Reached through the shared push manager and its current user on each call.
        return RichPushManager.shared().getRichPushUser().getInbox();
    }
}
