/*
 * Tests the message center against the push server. A message with a unique title is posted, then
 * the test opens the inbox and finds its row. Opening the row must load the message's body_url,
 * and finishing the page must lower home's badge by one and mark the message read on the server.
 * Long-pressing and deleting the row must remove it from both the inbox and the server. Server
 * state is read by serverMessage, which looks up the message by title.
 */
package com.valrivio.snowreport.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.urbanairship.push.PushManager;
import com.valrivio.snowreport.AppHost;
import com.valrivio.snowreport.FavoriteResortsActivity;
import com.valrivio.snowreport.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Job 15: the message center lists the inbox that the push server holds for the device; the
 * home badge counts the unread messages; a message opened is read, a message deleted is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.ensureServer();
        AppHost.newProcess();
    }

    @Test
    public void inboxListsOpensAndDeletesMessage() throws Exception {
        // nanoTime makes the title unique, so messages left by earlier runs never match it.
        String title = "Powder day " + System.nanoTime();
        AppHost.send("POST", "/push/messages", "{\"title\":\"" + title + "\",\"body\":\"Fresh snow everywhere.\"}");
        Activity inbox = AppHost.open(InboxActivity.startActivityIntent(app));
        AppHost.waitUntil(() -> AppHost.describe(inbox).contains(title));
        ListView list = inbox.findViewById(android.R.id.list);
        // Only visible rows are searched; the wait above makes sure the title is on screen.
        int row = rowOf(list, title);
        // The badge count before the message is read, compared after the page finishes.
        int unread = badge();

        list.performItemClick(list.getChildAt(row), row, row);
        // AppHost.next() gives the activity the click started, which holds the message's WebView.
        WebView page = AppHost.next().findViewById(R.id.message_view);
        String url = Shadows.shadowOf(page).getLastLoadedUrl();
        assertEquals(serverMessage(title).getString("body_url"), url);
        // The page-finished callback is called by hand, since the shadow WebView loads nothing;
        // this is what marks the message read.
        Shadows.shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertEquals(unread - 1, badge());
        // optBoolean defaults to true, so a message without an unread field counts as unread until
        // the server says otherwise.
        AppHost.waitUntil(() -> !serverMessage(title).optBoolean("unread", true));

        // The long press starts selection on the row, and the delete button then removes it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        inbox.findViewById(R.id.delete).performClick();
        AppHost.idle(0);
        assertFalse(AppHost.describe(inbox).contains(title));
        // null means no message with this title is left on the server.
        AppHost.waitUntil(() -> serverMessage(title) == null);
    }

    private static int rowOf(ListView list, String title) {
        // Only child views currently attached are scanned; -1 when none has the title.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title)) {
                return i;
            }
        }
        return -1;
    }

    /** The unread count that home's badge shows (none shown: 0). */
    private int badge() throws Exception {
        View badge = AppHost.open(FavoriteResortsActivity.getIntentStartMe(app)).findViewById(R.id.message_badge_text);
        // A missing or hidden badge counts as 0; otherwise its text is parsed as the count.
        return badge != null && badge.isShown() ? Integer.parseInt(((TextView) badge).getText().toString()) : 0;
    }

    private static JSONObject serverMessage(String title) {
        try {
            // The push server's message list for this device; the message is matched by exact
            // title.
            JSONArray messages = new JSONObject(AppHost.send("GET", "/push/devices/" + PushManager.shared().getDeviceId() + "/messages", null))
                    .getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                if (messages.getJSONObject(i).getString("title").equals(title)) {
                    return messages.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            // Wraps any request or JSON failure so the method can be used inside waitUntil
            // lambdas.
            throw new IllegalStateException(e);
        }
    }
}
