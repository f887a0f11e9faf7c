/*
 * Checks the resort detail screen against the local test server. It covers the report for resort
 * id 1 in imperial and metric units, the offline and unknown-id paths, and the intents started
 * from the contact, share, webcam, trail map and tweet sections. setUp ensures the server, starts
 * a new process, runs its services and stores imperial units before any screen opens; the metric
 * test overwrites that setting first. openWhistler opens id 1 and waits until the screen
 * description begins with the resort name, which the action tests need before they click.
 * nextIntent hands back started intents one at a time, in the order they were started.
 */
package com.valrivio.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrivio.snowreport.model.ResortTweet;
import com.valrivio.snowreport.ui.TweetsArrayAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

/**
 * Jobs 6 to 11: a resort's report on the detail screen, opened by id, and the contact, share,
 * webcam, trail map and tweet actions that start from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResortDetailActivityTest {
    private Context mApp;

    @Before
    public void setUp() throws Exception {
        AppHost.ensureServer();
        AppHost.newProcess();
        // The resort database that the application starts loading.
        AppHost.runServices();
        mApp = RuntimeEnvironment.getApplication();
        // The units are written in every setUp, so a value left by an earlier test cannot change
        // the expected strings.
        setUnits("imperial");
    }

    @Test
    public void showsTheReportFetchedById() throws Exception {
        Activity detail = openWhistler();
        String screen = AppHost.describe(detail);
        // The short US day name for two days ago is computed at run time, so the expected forecast
        // row matches whatever day the test runs.
        String twoDaysAgo = LocalDate.now().minusDays(2).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US);
        for (String shown : new String[] {"24 h, 4\"", "48 h, 9\"", "Base, 85\"", "Light Snow, 31° / 18°",
                "Wind, 10 mph", "30 of 37 open", "Surface, Packed Powder", "Last report, 35 min ago",
                twoDaysAgo + ", 30° / 20°, 2\"", "Today, 31° / 18°, 4\""}) {
            assertTrue(shown + " in " + screen, screen.contains(shown));
        }
        // Two days before today and two after are kept of the six.
        assertEquals(5, ((ViewGroup) detail.findViewById(R.id.forecasts_container)).getChildCount());
    }

    @Test
    public void metricUnitsShowCentimetresCelsiusAndKilometresPerHour() throws Exception {
        // Written before the screen opens, so the first render already uses metric. Compared with
        // the imperial run: 4 in × 2.54 = 10.16 cm, shown as 10; 9 in = 22.86 cm, shown as 22; 85
        // in = 215.9 cm, shown as 215; 10 mph ≈ 16.1 km/h, shown as 16; 31 °F ≈ -0.6 °C, shown as
        // -1; and 18 °F ≈ -7.8 °C, shown as -8.
        setUnits("metric");
        String screen = AppHost.describe(openWhistler());
        for (String shown : new String[] {"24 h, 10, cm", "48 h, 22, cm", "Base, 215, cm", "Light Snow, -1° / -8°",
                "Wind, 16 km/h", "Today, -1° / -8°, 10cm"}) {
            assertTrue(shown + " in " + screen, screen.contains(shown));
        }
    }

    @Test
    public void offlineShowsNoNetworkDialogAndPullToRefreshLoadsOnceOnline() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be put back before the refresh.
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network, the screen must open on the unable-to-update dialog and show a
        // last-report time of Unknown.
        Shadows.shadowOf(manager).setActiveNetworkInfo(null);
        Activity detail = AppHost.open(ResortDetailActivity.startActivityIntent(mApp, 1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.unable_to_update_resort_details_message),
                Shadows.shadowOf(dialog).getMessage().toString());
        assertTrue(AppHost.describe(detail).contains("Last report, Unknown"));

        Shadows.shadowOf(manager).setActiveNetworkInfo(network);
        SwipeRefreshLayout swipe = detail.findViewById(R.id.swipe_refresh);
        // SwipeRefreshLayout keeps its refresh listener in the private field mListener; calling it
        // by reflection runs the same refresh a pull gesture would, now that the network is back.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh must load the report: the resort name heads the description, and the
        // last-report age replaces Unknown.
        AppHost.waitUntil(() -> AppHost.describe(detail).startsWith("[Whistler Blackcomb]"));
        assertTrue(AppHost.describe(detail).contains("Last report, 35 min ago"));
    }

    @Test
    public void unknownResortIdShowsNoContentToast() throws Exception {
        // No resort has id 99999, so the test waits for a toast and then requires it to be the
        // no-content text.
        Activity detail = AppHost.open(ResortDetailActivity.startActivityIntent(mApp, 99999));
        AppHost.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mApp.getString(R.string.no_content_available), ShadowToast.getTextOfLatestToast());
        // The leading bracketed entry, which holds the resort name once a report loads (see
        // openWhistler), stays empty.
        assertEquals("[] ", AppHost.describe(detail).substring(0, 3));
    }

    @Test
    public void contactRowsDialEmailBrowseAndGiveDirections() throws Exception {
        // The telephony feature is reported present before the screen opens; the phone row is then
        // expected to start a dial intent.
        Shadows.shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Activity detail = openWhistler();
        detail.findViewById(R.id.phone_number_text_view).performClick();
        // Each click is followed by nextIntent, which takes one intent off the started queue, so
        // the four intents are checked in click order.
        Intent dial = nextIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:800-555-0101", dial.getDataString());
        detail.findViewById(R.id.email_text_view).performClick();
        Intent email = nextIntent();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The address is the scheme-specific part of the data URI.
        assertEquals("info@resort1.example", email.getData().getSchemeSpecificPart());
        detail.findViewById(R.id.website_text_view).performClick();
        assertEquals("https://www.whistlerblackcomb.com", nextIntent().getDataString());
        detail.findViewById(R.id.location_text_view).performClick();
        Intent directions = nextIntent();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The directions URL's daddr holds the resort's latitude and longitude. The pattern
        // accepts any digits after 50.1 and -122.9, so the coordinate's printed precision does not
        // matter.
        assertTrue(directions.getDataString(), directions.getDataString().matches("http://maps\\.google\\.com/maps\\?daddr=50\\.1\\d*,-122\\.9\\d*"));
    }

    @Test
    public void shareHandsTheReportsSubjectAndTextToTheShareIntent() throws Exception {
        Activity detail = openWhistler();
        // The subject names the resort, and the text gathers the 24- and 48-hour snowfall, the
        // base and the current conditions in imperial units.
        detail.findViewById(R.id.shareSection).performClick();
        Intent share = nextIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Snow Report - Whistler Blackcomb conditions", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Whistler Blackcomb: 4\" new snow in 24 hours, 9\" in 48 hours. 85\" base. Light Snow, 28°.",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void webcamAndTrailMapLoadTheReportsUrls() throws Exception {
        Activity detail = openWhistler();
        // tap first requires the section to be shown, so a hidden section fails the test instead
        // of being clicked anyway.
        tap(detail, R.id.webcamSection);
        Activity webcams = AppHost.next();
        // Both URLs point at the local test server on port 18080, under resort id 1.
        assertEquals("http://localhost:18080/api/resorts/1/webcam.html",
                Shadows.shadowOf((WebView) webcams.findViewById(R.id.webcamWebView)).getLastLoadedUrl());
        // With no page to go back to, Back leaves the webcams.
        webcams.onBackPressed();
        assertTrue(webcams.isFinishing());
        tap(detail, R.id.trailMapSection);
        Activity trailMap = AppHost.next();
        // The fragment manager gives the layout's fragment id to the fragment's WebView.
        assertEquals("http://localhost:18080/api/resorts/1/trailmap.svg",
                Shadows.shadowOf((WebView) trailMap.findViewById(R.id.trail_map_fragment)).getLastLoadedUrl());
        // The trail map screen's title is the resort name followed by Trail Map.
        assertTrue(AppHost.describe(trailMap).startsWith("[Whistler Blackcomb Trail Map]"));
    }

    @Test
    public void tweetsListedWithTheirTimesAfterAnExpiredToken() throws Exception {
        // A token kept from an earlier run that the server no longer accepts.
        mApp.getSharedPreferences(mApp.getString(R.string.twitter_token_pref_file), Context.MODE_PRIVATE).edit()
                .putString(mApp.getString(R.string.twitter_bearer_token_pref), "expired").commit();
        // The stored token is the string expired; the tweets must still load, so two rows
        // appearing shows that a rejected token does not stop the listing.
        Activity detail = openWhistler();
        tap(detail, R.id.twitterSection);
        Activity tweets = AppHost.next();
        ListView list = tweets.findViewById(R.id.tweets_list_view);
        // getChildCount counts the rows laid out in the ListView, so this waits until both tweets
        // are on screen.
        AppHost.waitUntil(() -> list.getChildCount() == 2);
        String screen = AppHost.describe(tweets);
        assertTrue(screen, screen.startsWith("[@WhistlerBlckcmb] [4\" of fresh snow overnight, 30 of 37 lifts spinning."));
        // The time must take the form weekday, short month, day and 12-hour clock. The regex
        // checks that shape and not a fixed time, so the local time zone does not matter.
        assertTrue(screen, screen.matches(".*lifts spinning\\. See you on the hill!, \\w+day, \\w{3} \\d{1,2} \\d{1,2}:\\d\\d [AP]M, Peak 2 Peak.*"));

        // A tweet whose time has another shape is listed without a time.
        TweetsArrayAdapter adapter = (TweetsArrayAdapter) list.getAdapter();
        // This created_at value does not have the shape of a tweet time. The row is built directly
        // through getView at position 2, after the two loaded tweets.
        adapter.add(new ResortTweet(new JSONObject().put("text", "Lifts open at 9").put("created_at", "yesterday")));
        View row = adapter.getView(2, null, list);
        // That row must get an empty time text.
        assertEquals("", ((TextView) row.findViewById(R.id.tweet_time_text_veiw)).getText().toString());
    }

    private Activity openWhistler() throws Exception {
        // Resort id 1 is the one every action test uses.
        Activity detail = AppHost.open(ResortDetailActivity.startActivityIntent(mApp, 1));
        AppHost.waitUntil(() -> AppHost.describe(detail).startsWith("[Whistler Blackcomb]"));
        return detail;
    }

    /** Taps a section of the detail screen, which must be shown. */
    private static void tap(Activity detail, int id) {
        assertTrue(detail.findViewById(id).isShown());
        detail.findViewById(id).performClick();
    }

    private void setUnits(String units) {
        // commit writes synchronously, so the value is in place before the next activity reads it.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(mApp.getString(R.string.units_of_measurement_key), units).commit();
    }

    private static Intent nextIntent() throws Exception {
        // peekNextStartedActivity leaves the intent queued, so the wait consumes nothing.
        // getNextStartedActivity then removes it, so each call returns the next intent in start
        // order.
        AppHost.waitUntil(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }
}
