/*
 * Drives the onboarding screen through three location cases: a live fix, no location at all, and a
 * location kept from an earlier run. Before each test, AppHost.newProcess and AppHost.runServices
 * are called, so the screen opens on a loaded resort database. Results are read back from two
 * places: the list's cursor, through rows, and the favourites registry, through favorites. dialog
 * tells whether the location-settings dialog fragment was added. The conditions passed to
 * AppHost.waitUntil call these helpers afresh on each check, so they see whatever cursor the list
 * holds at that moment.
 */
package com.valrivio.snowreport;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.valrivio.snowreport.database.FavoriteResortsRegistry;
import com.valrivio.snowreport.model.Resort;
import com.valrivio.snowreport.utils.UserLocationUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2: onboarding lists and favourites the resorts near the device, or the default resorts and
 * the location-settings dialog when there is no location, and leads on to home or search.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {
    private Application mApp;

    @Before
    public void loadDatabase() throws Exception {
        AppHost.newProcess();
        mApp = RuntimeEnvironment.getApplication();
        AppHost.runServices();
    }

    @Test
    public void fixListsTenNearestFavouritesFiveAndButtonsLeadOn() throws Exception {
        Activity onboarding = AppHost.open(OnboardingActivity.startActivityIntent(mApp));
        assertTrue(AppHost.describe(onboarding).contains(mApp.getString(R.string.obtaining_location)));

        // The device is in Seattle.
        AppHost.setLocation(47.61, -122.33);
        // Ten rows and five favourites are required, and the favourites must be the first five
        // rows in list order; the next two assertions compare them name by name.
        AppHost.waitUntil(() -> rows(onboarding).size() == 10 && favorites().size() == 5);
        assertEquals("[The Summit at Snoqualmie, Crystal Mountain, Stevens Pass, Mt. Hood Meadows, Whistler Blackcomb]",
                rows(onboarding).subList(0, 5).toString());
        assertEquals(rows(onboarding).subList(0, 5).toString(), favorites().toString());
        assertTrue(AppHost.describe(onboarding).contains(mApp.getString(R.string.onboarding_found_nearby_resorts_p1)));
        // With a fix, no location-settings dialog fragment is added.
        assertNull(dialog(onboarding));

        // Search opens on top of onboarding without finishing it, whereas Continue starts the
        // favourites screen, finishes onboarding and marks it complete.
        onboarding.findViewById(R.id.search_btn).performClick();
        assertTrue(AppHost.next() instanceof SearchResortsActivity);
        assertFalse(onboarding.isFinishing());
        onboarding.findViewById(R.id.continue_btn).performClick();
        // The intent read here is the one Continue started.
        assertEquals(FavoriteResortsActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(onboarding.isFinishing());
        assertTrue(com.valrivio.snowreport.utils.SharedPreferencesUtil.isOnboardingComplete());
    }

    @Test
    public void withoutLocationDefaultResortsAndSettingsDialog() throws Exception {
        // With the location provider turned off, no fix can start, so the screen is expected to
        // fall back to a single default resort, which is also favourited.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        Activity onboarding = AppHost.open(OnboardingActivity.startActivityIntent(mApp));
        AppHost.waitUntil(() -> rows(onboarding).size() == 1 && favorites().size() == 1);
        assertEquals("[Whistler Blackcomb]", rows(onboarding).toString());
        assertEquals("[Whistler Blackcomb]", favorites().toString());
        assertTrue(AppHost.describe(onboarding).contains(mApp.getString(R.string.onboarding_no_nearby_resorts_p1)));
        // The settings dialog is found by its fragment tag; see dialog.
        assertNotNull(dialog(onboarding));
    }

    @Test
    public void storedLocationServesWhenNoFixCanStart() throws Exception {
        // A location kept from an earlier run, in Oregon.
        Location stored = new Location(LocationManager.NETWORK_PROVIDER);
        stored.setLatitude(44.05);
        stored.setLongitude(-121.31);
        // Stored through the app's own util, so onboarding can read it as a previous location; the
        // provider is then turned off, so only this stored point can supply a position.
        UserLocationUtil.persistUserLocation(stored, mApp);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);

        Activity onboarding = AppHost.open(OnboardingActivity.startActivityIntent(mApp));
        // Ten rows, nearest to the stored Oregon point first, and no settings dialog: a stored
        // location counts as a found location.
        AppHost.waitUntil(() -> rows(onboarding).size() == 10);
        assertEquals("Mt. Bachelor", rows(onboarding).get(0));
        assertTrue(AppHost.describe(onboarding).contains(mApp.getString(R.string.onboarding_found_nearby_resorts_p1)));
        assertNull(dialog(onboarding));
    }

    /**
     * Returns the fragment tagged "dialog", or null when the activity has added none; the cast
     * needs an AppCompatActivity.
     */
    private static Object dialog(Activity activity) {
        return ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /**
     * Names of the favourite resorts in the order the registry returns them, so their string form
     * can be compared with the first rows.
     */
    private List<String> favorites() {
        List<String> names = new ArrayList<>();
        for (Resort resort : FavoriteResortsRegistry.getFavoriteResorts(mApp)) {
            names.add(resort.getName());
        }
        return names;
    }

    /**
     * The list's adapter wraps the CursorAdapter in a HeaderViewListAdapter, so it is unwrapped to
     * reach the cursor, and each name comes from SUGGEST_COLUMN_TEXT_1. A missing adapter or
     * cursor gives an empty list. moveToPosition returns false past the last row, which ends the
     * loop, so a 10-row cursor yields 10 names.
     */
    private static List<String> rows(Activity activity) {
        List<String> names = new ArrayList<>();
        ListView list = (ListView) activity.findViewById(R.id.resorts_list_view);
        if (list.getAdapter() != null) {
            Cursor cursor = ((CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getCursor();
            for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) {
                names.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
        }
        return names;
    }
}
