/*
 * Shows a splash picture for at least three seconds, then opens onboarding or the favorite resorts
 * screen once a stored flag says the database has been created. Each launch shows the background
 * at a stored index and saves the next index for the following launch. The delayed check runs only
 * between onResume and onPause. If the flag is still false, it registers for preference changes,
 * and onSharedPreferenceChanged opens the next screen when the flag turns true.
 */
package com.valrivio.snowreport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;

import com.valrivio.snowreport.manager.SplashBackgroundImageManager;
import com.valrivio.snowreport.server.RemoteNotificationManager;
import com.lanvenix.uberutils.persistence.SharedPreferencesUtil;

public class SplashActivity extends Activity
		implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Milliseconds before the first database check.
     */
    private static final int TIME_TO_DISPLAY_SPLASH_SCREEN = 3000;

    private static final String SPLASH_IMAGE_INDEX_TO_SHOW_KEY = "spashImageIndexToShow";

    private static final String DATABASE_CREATED_KEY = "database_created";

    private Handler mHandler;

    private final Runnable mShowHomeIfDatabaseReadyCallback = new Runnable() {
        @Override
        public void run() {
            showHomeIfDatabaseReady();
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_view);
        getWindow().setBackgroundDrawable(null);

        ImageView background = findViewById(R.id.splashImage);
        ImageView logo = findViewById(R.id.splashLogo);
        
        // The preferences file and the key inside it share the same name.
        SharedPreferences sharedPreferences = getSharedPreferences(SPLASH_IMAGE_INDEX_TO_SHOW_KEY, Context.MODE_PRIVATE);
        int indexToShow = sharedPreferences.getInt(SPLASH_IMAGE_INDEX_TO_SHOW_KEY, 0);
        
        SplashBackgroundImageManager.applyConfiguration(background, logo, indexToShow);
        
        // The next launch uses the following index. The reset to 0 catches overflow, where
        // Integer.MAX_VALUE plus one wraps to a negative value; mapping an index to an image is
        // left to SplashBackgroundImageManager.
        indexToShow++;
        if (indexToShow < 0) {
        	indexToShow = 0;
        }
        
        // keep track of the next index
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SPLASH_IMAGE_INDEX_TO_SHOW_KEY, indexToShow);
        SharedPreferencesUtil.apply(editor);

        // Make sure the GCM registration id is in sync with the notification server
        // when play services are available.
        if (GooglePlayServicesHelper.checkPlayServices(this)) {
            RemoteNotificationManager.ensureGoogleRegistrationIdIsInSyncWithNotificationServer(this);
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mHandler = new Handler();
		
		// The delay restarts on every resume, so a splash that was paused waits the full three
		// seconds again.
		mHandler.postDelayed(mShowHomeIfDatabaseReadyCallback, TIME_TO_DISPLAY_SPLASH_SCREEN);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (mHandler != null) {
			mHandler.removeCallbacks(mShowHomeIfDatabaseReadyCallback);
		}
		// The same for a wait on the database; the next resume checks it again.
		getSharedPreferences(DATABASE_CREATED_KEY, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
	}
	
	private void showHomeIfDatabaseReady() {
		SharedPreferences prefs = getSharedPreferences(DATABASE_CREATED_KEY, Context.MODE_PRIVATE);
		boolean dbExists = prefs.getBoolean(DATABASE_CREATED_KEY, false);
		if (!dbExists) {
			// The database is not ready yet. onSharedPreferenceChanged calls showHome once the
			// flag turns true, unless onPause has unregistered it.
			prefs.registerOnSharedPreferenceChangeListener(this);
		} else {
			showHome();
		}
	}
	
	private void showHome() {
        if (shouldShowOnboarding()) {
            Intent onboardingIntent = OnboardingActivity.startActivityIntent(this);
            startActivity(onboardingIntent);
		} else {
			Intent homeActivityIntent = FavoriteResortsActivity.getIntentStartMe(this);
			startActivity(homeActivityIntent);
		}
	}

    private static boolean shouldShowOnboarding() {
        // Fully qualified because the imported SharedPreferencesUtil is the library class with the
        // same simple name.
        return (!com.valrivio.snowreport.utils.SharedPreferencesUtil.isOnboardingComplete());
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Both the key and a true value are checked, so changes to other keys and a reset to false
		// are ignored.
		if (key.equals(DATABASE_CREATED_KEY) &&
				sharedPreferences.getBoolean(DATABASE_CREATED_KEY, false)) {
			showHome();
		}
	}
}
