/*
 * Robolectric tests that check favourites stay in agreement across the registry, its local
 * broadcast, the database row and the push server's tag list, whether they are toggled from the
 * detail menu, from home's list action mode or through the manager. Setup starts a fresh process,
 * runs its pending services, then registers a receiver that counts registry-changed broadcasts
 * into mBroadcasts. assertFavorite runs services again and requires that counter to have grown, so
 * every check needs at least one new broadcast. The limit test fills fifteen favourites and checks
 * that a sixteenth is refused with a toast and leaves no trace.
 */
package com.valrivio.snowreport.database;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valrivio.snowreport.AppHost;
import com.valrivio.snowreport.FavoriteResortsActivity;
import com.valrivio.snowreport.R;
import com.valrivio.snowreport.ResortDetailActivity;
import com.valrivio.snowreport.manager.FavoriteResortRegistryManager;
import com.valrivio.snowreport.model.Resort;
import com.urbanairship.push.PushManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: favourites are added and removed from the detail menu and the list's action mode, up to
 * the maximum; the registry, its broadcast, the database and the device's push tags follow.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteResortsRegistryTest {
    private Application mApp;
    /**
     * Only ever increases; assertFavorite compares a snapshot taken before it runs services
     * against the value afterwards.
     */
    private int mBroadcasts;

    @Before
    public void loadDatabase() throws Exception {
        AppHost.newProcess();
        mApp = RuntimeEnvironment.getApplication();
        // The receiver is registered after this call, so broadcasts sent while the startup
        // services run are not counted.
        AppHost.runServices();
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts++;
            }
        }, new IntentFilter(FavoriteResortsRegistry.ACTION_FAVORITE_RESORT_REGISTRY_CHANGED));
    }

    @Test
    public void detailMenuAndListActionModeKeepDatabaseBroadcastAndPushTagsInStep() throws Exception {
        // The push server's tag list for this device; the waits below poll it until the resort's
        // tag appears or disappears.
        String tags = "/push/devices/" + PushManager.shared().getDeviceId() + "/tags";
        Activity detail = AppHost.open(ResortDetailActivity.startActivityIntent(mApp, 10));
        // Waits until resort 10 has loaded on the detail page, so the menu item acts on a loaded
        // resort.
        AppHost.waitUntil(() -> AppHost.describe(detail).startsWith("[Crystal Mountain]"));

        // Each click toggles the favourite: on, off, then on again, leaving resort 10 a favourite
        // for the list part below.
        shadowOf(detail).clickMenuItem(R.id.favorite_item);
        assertFavorite(true);
        // The tag the push server should hold for resort 10: the resort's name with underscores,
        // then its id.
        AppHost.waitUntil(() -> send(tags).contains("RESORT_Crystal_Mountain_10"));
        shadowOf(detail).clickMenuItem(R.id.favorite_item);
        assertFavorite(false);
        AppHost.waitUntil(() -> !send(tags).contains("RESORT_Crystal_Mountain_10"));
        shadowOf(detail).clickMenuItem(R.id.favorite_item);
        assertFavorite(true);

        // Home as a list: a long press starts the action mode, whose Remove drops the checked resort.
        mApp.getSharedPreferences("favorite_resorts_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("list_mode_enabled_key", true).commit();
        // The preference was committed synchronously just above, so home already sees list mode as
        // on when it starts.
        Activity home = AppHost.open(FavoriteResortsActivity.getIntentStartMe(mApp));
        ListView list = (ListView) home.findViewById(android.R.id.list);
        // One row, resort 10, the only favourite left by the three clicks.
        AppHost.waitUntil(() -> list.getCount() == 1);
        // The listener is called directly on row 0 with no row view; it starts the action mode.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Searches the whole decor view for the Remove item, because the action mode's items sit
        // outside the list; false means it was never found.
        assertTrue(clickActionItem(home.getWindow().getDecorView(), R.id.removeFavorite));
        assertFavorite(false);
        AppHost.waitUntil(() -> !send(tags).contains("RESORT_Crystal_Mountain_10"));
    }

    @Test
    public void noMoreThanFifteenWithToastPastThem() throws Exception {
        // A sixteenth resort in the database.
        DatabaseHelper db = DatabaseHelper.getSingleton(mApp);
        // Resort 16 is added so the refused sixteenth call below has a real row to compare
        // against.
        db.loadDatabase(Collections.singletonList(new Resort(new JSONObject("{\"resort\": {\"id\": 16,"
                + " \"name\": \"Mt. Baker\", \"latitude\": 48.857, \"longitude\": -121.665}}"))));
        // Ids 1 to 15, each accepted while the count is under the maximum.
        for (int id = 1; id <= 15; id++) {
            assertTrue(FavoriteResortRegistryManager.setFavorite(mApp, id, true));
        }
        // Runs the work the fifteen calls queued; no toast may appear up to the limit.
        AppHost.runServices();
        assertNull(ShadowToast.getLatestToast());

        // The sixteenth is refused: setFavorite returns false.
        assertFalse(FavoriteResortRegistryManager.setFavorite(mApp, 16, true));
        // The toast text is the max_resorts_reached string formatted with 15.
        assertEquals(mApp.getString(R.string.max_resorts_reached, 15), ShadowToast.getTextOfLatestToast());
        assertEquals(15, FavoriteResortsRegistry.getFavoriteResorts(mApp).size());
        // The refused call started no service, so the database and push tags had nothing to
        // update.
        assertNull(shadowOf(mApp).peekNextStartedService());
        assertFalse(db.fetchResort(16).isFavorite());
        db.close();
    }

    /** Runs the database service and checks the registry, its broadcast and the database for resort 10. */
    private void assertFavorite(boolean favorite) throws Exception {
        // Snapshot of the counter; the strict comparison below needs a new broadcast from this run
        // of services.
        int broadcasts = mBroadcasts;
        AppHost.runServices();
        assertTrue(mBroadcasts > broadcasts);
        // Only resort 10 is ever a favourite in the menu test, so whether the registry is empty
        // stands for resort 10's state.
        assertEquals(favorite, !FavoriteResortsRegistry.getFavoriteResorts(mApp).isEmpty());
        DatabaseHelper db = DatabaseHelper.getSingleton(mApp);
        assertEquals(favorite, db.fetchResort(10).isFavorite());
        db.close();
    }

    /**
     * Depth-first search for an action menu item with the given id. It returns the result of
     * clicking the first match, or false if no view in the tree matches.
     */
    private static boolean clickActionItem(View view, int itemId) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == itemId) {
            return view.performClick();
        }
        // The instanceof check in the loop condition makes leaf views end the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickActionItem(((ViewGroup) view).getChildAt(i), itemId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the IOException in an AssertionError, so callers such as the polling lambdas need not
     * handle it and a failed request fails the test.
     */
    private static String send(String path) {
        try {
            return AppHost.send("GET", path, null);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
