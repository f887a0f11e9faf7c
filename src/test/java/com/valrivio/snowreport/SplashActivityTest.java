package com.valrivio.snowreport;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.valrivio.snowreport.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1: the splash waits for the resort database that CreateDatabaseIntentService loads from
 * Resort.json, then opens onboarding on the first run and home once onboarding is done.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void firstStartWaitsForDatabaseThenOnboardingLaterStartGoesHome() throws Exception {
        AppHost.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        Activity splash = AppHost.launch();
        assertEquals(R.drawable.resort_bg_03__parrish_031913_1466, splashImage(splash, R.id.splashImage));
        assertEquals(R.drawable.splash_logo_black, splashImage(splash, R.id.splashLogo));

        // The splash time passes before the database is loaded: the splash keeps waiting.
        AppHost.idle(3000);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Left while it waits, it opens nothing; back on it, it finds the database loaded.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(splash);
        AppHost.runServices();
        assertNull(shadowOf(app).getNextStartedActivity());
        instrumentation.callActivityOnResume(splash);
        AppHost.idle(3000);
        assertEquals(OnboardingActivity.class.getName(), nextActivity(app));
        DatabaseHelper db = DatabaseHelper.getSingleton(app);
        assertEquals(15, db.fetchAllResorts(app).size());
        db.close();

        com.valrivio.snowreport.utils.SharedPreferencesUtil.setOnboardingComplete(true);
        Activity later = AppHost.launch();
        // Each start shows the next splash image.
        assertEquals(R.drawable.splash_1__rinckenberger_031914_1398, splashImage(later, R.id.splashImage));
        AppHost.idle(2900);
        assertNull(shadowOf(app).getNextStartedActivity());
        AppHost.idle(100);
        assertEquals(FavoriteResortsActivity.class.getName(), nextActivity(app));
    }

    private static int splashImage(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String nextActivity(Application app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }
}
