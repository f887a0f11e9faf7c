package com.lanvenix.uberutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.valrivio.snowreport.AppHost;
import com.valrivio.snowreport.SimpleWebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

/**
 * Jobs 20 and 31: the rate prompt that every screen of the app counts, with the thresholds of
 * res/values/integers.xml (10 hits, 5 starts, 3 days, 5 minutes; remind multiplies them by 2).
 */
@RunWith(RobolectricTestRunner.class)
// Instrumented, so that its clock is the one that AppHost.idle moves.
@Config(instrumentedPackages = "com.lanvenix.uberutils")
public class UberRateUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private ActivityController<SimpleWebViewActivity> screen;

    @Before
    public void buildScreen() {
        // The application's start counted the first start and day.
        screen = Robolectric.buildActivity(SimpleWebViewActivity.class,
                SimpleWebViewActivity.createIntent(app, "about:blank", com.valrivio.snowreport.R.string.app_name));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void rateNowOpensTheMarketOnceTheAppIsUsedEnough() {
        // Five starts on three days and ten hits, a second short of five minutes.
        start("GMT+01:01");
        start("GMT+01:02");
        start("GMT+01:02");
        start("GMT+01:02");
        screen.setup();
        AppHost.idle(299000);
        hits(9);
        assertFalse(rateDialogShowing());
        AppHost.idle(1000);
        hits(1);
        assertTrue(rateDialogShowing());

        // Rated: the prompt stays away on later hits and starts.
        press(R.id.rateNow);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.valrivio.snowreport", market.getDataString());
        assertFalse(rateDialogShowing());
        start("GMT+01:03");
        hits(1);
        assertFalse(rateDialogShowing());
    }

    @Test
    public void rateNowWithoutAnAppStoreStillStopsThePrompt() {
        // Nothing on this device handles the market link.
        shadowOf(app).checkActivities(true);
        screen.setup();
        UberRateUtil.getInstance().showRateDialog(screen.get()).show();
        press(R.id.rateNow);
        assertFalse(rateDialogShowing());
        assertTrue(app.getSharedPreferences("Market" + app.getPackageName(), 0).getBoolean("DoNotShowAgain", false));
    }

    @Test
    public void remindDoublesTheThresholdsOnceAndNoThanksStopsThePrompt() {
        // Five starts on two days, ten hits in five minutes: the third day is missing.
        for (int i = 0; i < 4; i++) {
            start("GMT+01:01");
        }
        screen.setup();
        AppHost.idle(300000);
        hits(9);
        assertFalse(rateDialogShowing());
        start("GMT+01:02");
        hits(1);
        assertTrue(rateDialogShowing());

        // Remind counts this start and day as the first of 10 starts, 6 days, 20 hits, 10 minutes;
        // later starts keep the doubled thresholds.
        press(R.id.remind);
        useDoubled("GMT+01:1");
        assertTrue(rateDialogShowing());

        // A second remind does not double them again.
        press(R.id.remind);
        useDoubled("GMT+01:2");
        assertTrue(rateDialogShowing());

        press(R.id.noThanks);
        start("GMT+01:25");
        hits(30);
        assertFalse(rateDialogShowing());
    }

    /** Reaches 20 hits in 10 minutes and 6 days but only 9 starts, then makes the 10th start. */
    private void useDoubled(String zonePrefix) {
        for (int day = 1; day <= 5; day++) {
            start(zonePrefix + day);
        }
        for (int i = 0; i < 3; i++) {
            start(zonePrefix + 5);
        }
        hits(1);
        AppHost.idle(600000);
        hits(19);
        assertFalse(rateDialogShowing());
        start(zonePrefix + 5);
        hits(1);
    }

    /**
     * A later start of the app. Moving the device's zone moves its local midnight, which the
     * prompt counts as a new day.
     */
    private void start(String timeZone) {
        TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
        UberRateUtil.initialize(app);
    }

    /** Leaves the screen and returns to it, each return a hit. */
    private void hits(int count) {
        for (int i = 0; i < count; i++) {
            screen.pause().resume();
        }
        AppHost.idle(0);
    }

    private void press(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        AppHost.idle(0);
    }

    private static boolean rateDialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }
}
