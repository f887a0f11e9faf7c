/*
 * Tests the home screen against a local server. Each test goes through home(), which starts at the
 * splash, marks onboarding done, adds the given favourites and waits for the home activity. Checks
 * read the screen through AppHost.describe, a text rendering whose expected strings begin with the
 * bracketed title, and they poll with waitUntil because reports arrive in the background. The
 * tests cover pager and list modes and the resort remembered across starts, the empty state's two
 * ways into search, drawer rows and the unread badge, and the offline dialog.
 */
package com.valrivio.snowreport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.valrivio.snowreport.manager.FavoriteResortRegistryManager;
import com.valrivio.snowreport.messagecenter.InboxActivity;
import com.valrivio.snowreport.utils.SharedPreferencesUtil;
import com.urbanairship.richpush.RichPushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 5: the home screen, its favourites from the server as pages or a list, its drawer, search
 * item and unread-message badge.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteResortsActivityTest {

    @Test
    public void favouritesShowAsPagesAndAsAListOfSummaries() throws Exception {
        Activity home = home(1, 2);
        // Polls until Vail's report figures appear, since a check made earlier could see the page
        // before its report has loaded.
        AppHost.waitUntil(() -> AppHost.describe(home).contains("Vail, 24 h, 0\", 48 h, 3\", Base, 42\""));
        // The pages are sorted by name, so Vail's comes first and names the screen.
        assertTrue(AppHost.describe(home).startsWith("[Vail] "));
        assertTrue(AppHost.describe(home).contains("Whistler Blackcomb, 24 h, 4\", 48 h, 9\", Base, 85\""));

        // List mode shows one summary row per favourite in the same name order, under the title
        // Favorite Resorts.
        home.findViewById(R.id.view_as_list_button).performClick();
        AppHost.waitUntil(() -> AppHost.describe(home).startsWith(
                "[Favorite Resorts] [Vail, 25°, 0\", 3\", 42\", Whistler Blackcomb, 31°, 4\", 9\", 85\""));
        ListView list = home.findViewById(android.R.id.list);
        // Row 1 is Whistler Blackcomb because rows follow name order; clicking it switches to that
        // resort's page.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppHost.waitUntil(() -> AppHost.describe(home).startsWith("[Whistler Blackcomb] "));
        // Back returns to the list, in list mode again.
        home.onBackPressed();
        AppHost.waitUntil(() -> AppHost.describe(home).startsWith("[Favorite Resorts] [Vail, 25°"));
        // The list is looked up again after Back, so the click goes to the list now on screen
        // rather than the earlier reference.
        ListView again = home.findViewById(android.R.id.list);
        again.performItemClick(again.getChildAt(1), 1, 1);
        AppHost.waitUntil(() -> AppHost.describe(home).startsWith("[Whistler Blackcomb] "));

        // The next start opens the pages at the resort last shown; a swipe shows the other.
        AppHost.launch();
        // Three seconds of idle time lets the splash move on to home, as in home().
        AppHost.idle(3000);
        Activity later = AppHost.next();
        ViewPager pages = later.findViewById(R.id.favorite_resorts_view_pager);
        AppHost.waitUntil(() -> pages.getAdapter() != null);
        // Item 1 is Whistler Blackcomb, the resort last shown before this start, rather than the
        // first page.
        assertEquals(1, pages.getCurrentItem());
        pages.setCurrentItem(0);
        AppHost.waitUntil(() -> AppHost.describe(later).startsWith("[Vail] "));
    }

    @Test
    public void withoutFavouritesTheAddButtonAndTheSearchItemOpenSearch() throws Exception {
        Activity home = home();
        // The add button appears only once the empty favourites have loaded, so the test waits for
        // it before clicking.
        AppHost.waitUntil(() -> home.findViewById(R.id.add_favorite_button).isShown());
        home.findViewById(R.id.add_favorite_button).performClick();
        assertEquals(SearchResortsActivity.class.getName(), nextIntent().getComponent().getClassName());
        Shadows.shadowOf(home).clickMenuItem(R.id.search_item);
        assertEquals(SearchResortsActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void drawerRowsOpenTheirScreensAndTheBadgeCountsUnreadMessages() throws Exception {
        AppHost.ensureServer();
        // Posts one message to the local push server before start, so the inbox has something
        // unread once refreshed.
        AppHost.send("POST", "/push/messages", "{\"title\":\"Fresh snow\",\"body\":\"A foot at Whistler\"}");
        Activity home = home();
        RichPushManager.shared().refreshMessages();
        AppHost.waitUntil(() -> home.findViewById(R.id.message_badge_text) != null
                && home.findViewById(R.id.message_badge_text).isShown());
        // The expected count is read from the inbox rather than fixed, so the badge only has to
        // match it and be above zero.
        String unread = String.valueOf(RichPushManager.shared().getRichPushUser().getInbox().getUnreadMessages().size());
        assertTrue(Integer.parseInt(unread) > 0);
        TextView badge = home.findViewById(R.id.message_badge_text);
        assertEquals(unread, badge.getText().toString());
        ((android.view.View) badge.getParent()).performClick();
        assertEquals(InboxActivity.class.getName(), nextIntent().getComponent().getClassName());

        ListView drawer = home.findViewById(R.id.left_drawer);
        // Drawer row 1 is the message centre, whose second text view repeats the unread count.
        TextView messageCenterCount = drawer.getChildAt(1).findViewById(android.R.id.text2);
        assertEquals(unread, messageCenterCount.getText().toString());
        String[] opened = new String[drawer.getCount()];
        for (int row = 0; row < drawer.getCount(); row++) {
            // Each row is clicked by position with a null view. Its record is the short class name
            // for an explicit intent, the action for an implicit one, or null when nothing
            // started.
            drawer.performItemClick(null, row, row);
            Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            opened[row] = intent == null ? null : intent.getComponent() != null
                    ? intent.getComponent().getShortClassName() : intent.getAction();
        }
        // The headings (Snow Report, Shop) and the logo open nothing; DrawerLinksTest follows the
        // feedback and shop rows further.
        assertArrayEquals(new String[] {null, ".messagecenter.InboxActivity", ".NotificationsActivity", ".UserPreferences",
                Intent.ACTION_SEND, null, Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_VIEW, null}, opened);
    }

    @Test
    public void offlineShowsTheNoNetworkDialogAndTheFavouritesWithoutReports() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection before home opens.
        Shadows.shadowOf(manager).setActiveNetworkInfo(null);
        Activity home = home(1);
        AppHost.waitUntil(() -> AppHost.describe(home).contains("Whistler Blackcomb, 24 h"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.network_fail_message), Shadows.shadowOf(dialog).getMessage().toString());
        // Offline, the favourite still shows, with placeholder values where its report would be.
        assertTrue(AppHost.describe(home).contains("Base, --, Unknown"));
    }

    /** Starts the app with onboarding done and these favourites; returns the home it opens. */
    private static Activity home(int... favourites) throws Exception {
        AppHost.ensureServer();
        AppHost.newProcess();
        Activity splash = AppHost.launch();
        AppHost.runServices();
        // These flags are set while the splash waits and before idle lets it move on; the class
        // check below confirms it went to home.
        SharedPreferencesUtil.setOnboardingComplete(true);
        SharedPreferencesUtil.setLaunched();
        for (int id : favourites) {
            // The splash serves as the Context for each favourite write.
            FavoriteResortRegistryManager.setFavorite(splash, id, true);
        }
        AppHost.idle(3000);
        Activity home = AppHost.next();
        assertEquals(FavoriteResortsActivity.class, home.getClass());
        return home;
    }

    /**
     * Fails the test when nothing started, so callers can read the component without a null check.
     */
    private static Intent nextIntent() {
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(intent != null);
        return intent;
    }
}
