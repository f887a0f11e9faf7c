/*
 * Initializes app-wide services at process start and keeps the application context in a static
 * field for getAppContext and getTracker. Crash reporting starts first, then database creation
 * (only while a preference flag is unset), image cache, logging, rating utility, push
 * registration, fonts and background images. Google push and notification-server setup run only
 * when the Play Services check passes.
 */
package com.valrivio.snowreport;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.crittercism.app.Crittercism;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.valrivio.snowreport.database.CreateDatabaseIntentService;
import com.valrivio.snowreport.manager.ResortDetailBackgroundImageManager;
import com.valrivio.snowreport.push.ReiSnowReportPushManager;
import com.valrivio.snowreport.server.RemoteNotificationManager;
import com.valrivio.snowreport.ui.NotificationsDaysPickerDialogFragment;
import com.valrivio.snowreport.ui.font.SnowReportFonts;
import com.lanvenix.http.cache.BitmapCache;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.uberutils.UberRateUtil;

/**
 * The application class.
 */
public class ReiSnowReportApplication extends Application {

    /** Logger tag. */
    private static final String LOG_TAG = "ReiSnowReportApp";

    /** Application context. */
    private static Context applicationContext = null;

    /** Tracker for GoogleAnalytics. */
    private static Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialized first so that failures in the later startup steps, including the handled
        // exception logged in initAsyncTaskClassOnMainThread, can be reported.
        Crittercism.initialize(this, getString(R.string.crittercism_app_id_prod));

        // Set before any later step, because getTracker builds its GoogleAnalytics instance from
        // this static field.
        applicationContext = getApplicationContext();

        // Load the AsyncTask class on the main thread on older platforms.
        initAsyncTaskClassOnMainThread();

        createResortDatabase();

        BitmapCache.setCacheSizeBasedMemoryClass(this);

        UberLog.setDebuggable(false);

        initializeUberRateUtilInstance();

        // Only the Google push registration and notification-server calls depend on this check;
        // the Urban Airship setup below runs either way.
        if (GooglePlayServicesHelper.checkPlayServices(this)) {
            setupPushNotifications();
            ensureWeAreRegisteredWithNotificationServer();
        }

        ReiSnowReportPushManager.initializeUrbanAirship(this);

        SnowReportFonts.loadFonts(this);

        ResortDetailBackgroundImageManager.initialize();
    }

    /**
     * @return the applicationContext
     */
    public static Context getAppContext() {
        return applicationContext;
    }

    /**
     * Gets the default {@link Tracker} for GoogleAnalytics, creating it
     * lazily on first use.
     * 
     * @return tracker
     */
    public static Tracker getTracker() {
        // Built on the first call and reused afterwards; a call made before onCreate would pass a
        // null context to GoogleAnalytics.getInstance.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(applicationContext);
            mTracker = analytics.newTracker(R.xml.google_analytics_app_tracker);
        }
        return mTracker;
    }

    private static void initAsyncTaskClassOnMainThread() {
        // Class.forName loads and initializes AsyncTask on the calling thread, which here is the
        // main thread; newer platforms skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            try {
                Class.forName(AsyncTask.class.getName());
            } catch (ClassNotFoundException e) {
                // Logged instead of rethrown, so application startup continues.
                Crittercism.logHandledException(e);
            }
        }
    }

    private void createResortDatabase() {
        SharedPreferences prefs = getSharedPreferences(
                "database_created", Context.MODE_PRIVATE);
        // The flag defaults to false, so the service is started on every launch until something
        // sets it; this class only reads it.
        boolean databaseCreated = prefs.getBoolean("database_created", false);

        if (!databaseCreated) {
            invokeIntentServiceToCreateDatabase();
        }
    }

    private void invokeIntentServiceToCreateDatabase() {
        Intent intent = CreateDatabaseIntentService.getCreateDatabaseIntent(this);
        startService(intent);
    }

    private void initializeUberRateUtilInstance() {
        UberRateUtil.initialize(this);
    }

    private void setupPushNotifications() {
        // Registers with Google only when no registration exists, so later launches reuse the
        // existing one.
        if (!GCMRegistrar.isRegistered(this)) {
            UberLog.d(LOG_TAG, "Google registration still does not exist -- registering with Google now...");
            GCMRegistrar.register(this, getString(R.string.GCM_sender_id));
        }
    }

    private void ensureWeAreRegisteredWithNotificationServer() {
        NotificationsDaysPickerDialogFragment.ensureAllDaysAreActivatedForNotificationOneTimeOnlyOnInstallation(this);

        // Without a Google registration neither server call runs on this launch. With one, a
        // device unknown to the server authenticates first, and a known device only refreshes its
        // time-oriented data.
        if (GCMRegistrar.isRegistered(this)) {
            if (!RemoteNotificationManager.isDeviceRegisteredToNotificationServer(this)) {
                RemoteNotificationManager.authenticateToRemoteNotificationService(this);
            } else {
                RemoteNotificationManager.updateNotificationTimeOrientedData(this);
            }
        }
    }
}
