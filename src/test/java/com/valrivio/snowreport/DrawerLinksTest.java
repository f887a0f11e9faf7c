/*
 * Opens the home activity, clicks rows of its left drawer by adapter index, and inspects the
 * intent each click starts, as recorded by the application's shadow. The feedback test first waits
 * for the notification server id to be stored, so the id can be matched in the mail body, and then
 * checks the toast shown when no email app exists. The shop test moves through three package
 * states in order: flagship absent, installed without its custom actions, then installed with
 * resolvers for them. Each state builds on the shadow package manager changes made before it, so
 * the steps cannot be reordered.
 */
package com.valrivio.snowreport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.widget.ListView;

import com.valrivio.snowreport.server.RemoteNotificationManager;
import com.valrivio.snowreport.ui.DrawerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 18 and 19: the home drawer's feedback row and shop rows start their intents.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerLinksTest {
    /**
     * Package name the shop rows look for; the store URL and both custom actions are built from
     * it.
     */
    private static final String FLAGSHIP = "com.lanvenix.rei";

    private Activity home;

    /**
     * Runs before each test, so every test starts from a newly opened home screen with the local
     * server up.
     */
    @Before
    public void openHome() throws Exception {
        AppHost.ensureServer();
        home = AppHost.open(FavoriteResortsActivity.getIntentStartMe(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void feedbackMailsAppAndDeviceDetails() throws Exception {
        // The start registers with the notification server; feedback reports the id it stored.
        SharedPreferences registration = home.getSharedPreferences(
                RemoteNotificationManager.NOTIFICATION_SERVER_PREFERENCES, Context.MODE_PRIVATE);
        // Registration finishes in the background after start, so the test polls until a non-empty
        // id is stored; reading it sooner would give "" and the body check would fail.
        AppHost.waitUntil(() -> !registration.getString(RemoteNotificationManager.NOTIFICATION_SERVER_PREFERENCE_ID_KEY, "").isEmpty());
        String id = registration.getString(RemoteNotificationManager.NOTIFICATION_SERVER_PREFERENCE_ID_KEY, "");

        Intent mail = clickRow(DrawerAdapter.FEEDBACK_IDX);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"feedback@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String release = Build.VERSION.RELEASE;
        assertEquals("Snow Report - Feedback (Acme Snow Report, 1.0, Android, " + release + ")",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body opens with three blank lines for the user's text, then app name, version,
        // platform with release, and the stored id.
        assertEquals("\n\n\nApp Name: Snow Report\nApp Version: 1.0\nPlatform: Android " + release + "\nnId: " + id,
                mail.getStringExtra(Intent.EXTRA_TEXT));

        // A device without an email app gets a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, the shadow throws for intents nothing resolves, and the
        // feedback row turns that into the toast asserted next.
        clickRow(DrawerAdapter.FEEDBACK_IDX);
        assertEquals(home.getString(R.string.feedback_activity_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shopRowsPreferTheFlagshipApp() throws Exception {
        // Not installed: the store page, the web store locator and the mobile site.
        assertView("market://details?id=" + FLAGSHIP, clickRow(DrawerAdapter.SHOP_NATIVE_APP_IDX));
        assertView("http://m.shop.example/mt/www.shop.example/map/store?un_jtt_v_store=y",
                clickRow(DrawerAdapter.SHOP_STORE_LOCATOR_IDX));
        assertView("http://m.shop.example", clickRow(DrawerAdapter.SHOP_MOBILE_WEB_IDX));
        // Without an app store either, the row opens nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickRow(DrawerAdapter.SHOP_NATIVE_APP_IDX);
        // Checking goes back off, so later clicks are recorded whether or not the shadow package
        // manager resolves them.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // Installed without the shop actions: its launcher activity, and the web store locator.
        ShadowPackageManager packages = shadowOf(home.getPackageManager());
        // A bare PackageInfo makes the package count as installed but resolves neither custom
        // action, so the rows fall back to its launcher activity and the web store locator.
        PackageInfo flagship = new PackageInfo();
        flagship.packageName = FLAGSHIP;
        packages.installPackage(flagship);
        Intent launch = clickRow(DrawerAdapter.SHOP_NATIVE_APP_IDX);
        assertEquals(FLAGSHIP + "/.activity.ShopHomeActivity", launch.getComponent().flattenToShortString());
        // The launcher intent must carry exactly NEW_TASK plus CLEAR_TOP; any extra flag fails the
        // equality.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, launch.getFlags());
        assertView("http://m.shop.example/mt/www.shop.example/map/store?un_jtt_v_store=y",
                clickRow(DrawerAdapter.SHOP_STORE_LOCATOR_IDX));

        // Installed with them: its shop home and store search.
        for (String action : new String[] {FLAGSHIP + ".SHOP_HOME", FLAGSHIP + ".STORE_SEARCH"}) {
            ResolveInfo handler = new ResolveInfo();
            handler.activityInfo = new ActivityInfo();
            handler.activityInfo.packageName = FLAGSHIP;
            // Registering a resolver for each custom action is what switches both rows from the
            // fallbacks to those actions.
            packages.addResolveInfoForIntent(new Intent(action), handler);
        }
        assertEquals(FLAGSHIP + ".SHOP_HOME", clickRow(DrawerAdapter.SHOP_NATIVE_APP_IDX).getAction());
        Intent stores = clickRow(DrawerAdapter.SHOP_STORE_LOCATOR_IDX);
        assertEquals(FLAGSHIP + ".STORE_SEARCH", stores.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, stores.getFlags());
    }

    /**
     * Checks that an intent is a VIEW whose data string equals the URL exactly.
     */
    private static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /**
     * Builds the row's view from the adapter, then clicks with position as both position and id;
     * returns the next started intent, or null if the click started nothing.
     */
    private Intent clickRow(int position) {
        ListView drawer = home.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
