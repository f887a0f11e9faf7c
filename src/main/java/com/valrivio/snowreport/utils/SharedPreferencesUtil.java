package com.valrivio.snowreport.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrivio.snowreport.ReiSnowReportApplication;

/**
 * The app's one-time flags: first launch, onboarding complete and location dialog dismissed.
 * They use the application context, so they work only after Application.onCreate.
 */
public final class SharedPreferencesUtil
{
    private static final String PREFS_NAME = "appStatePreferences";
    private static final String KEY_LAUNCHED = "launched";
    private static final String KEY_ONBOARDING_COMPLETE = "onboardingComplete";
    private static final String KEY_LOCATION_DIALOG_DISMISSED = "locationSettingsDialogDismissed";

    private SharedPreferencesUtil()
    {
        // do nothing
    }

    /**
     * @return true until setLaunched has been called
     */
    public static boolean isFirstLaunch()
    {
        return !getPreferences().getBoolean(KEY_LAUNCHED, false);
    }

    /**
     * Marks the first launch as done.
     */
    public static void setLaunched()
    {
        getPreferences().edit().putBoolean(KEY_LAUNCHED, true).apply();
    }

    /**
     * @return whether onboarding was completed, false by default
     */
    public static boolean isOnboardingComplete()
    {
        return getPreferences().getBoolean(KEY_ONBOARDING_COMPLETE, false);
    }

    /**
     * Records whether onboarding was completed.
     */
    public static void setOnboardingComplete(boolean complete)
    {
        getPreferences().edit().putBoolean(KEY_ONBOARDING_COMPLETE, complete).apply();
    }

    /**
     * @return whether the user dismissed the location settings dialog, false by default
     */
    public static boolean isLocationSettingsDialogDismissed()
    {
        return getPreferences().getBoolean(KEY_LOCATION_DIALOG_DISMISSED, false);
    }

    /**
     * Records whether the user dismissed the location settings dialog.
     */
    public static void setLocationSettingsDialogDismissed(boolean dismissed)
    {
        getPreferences().edit().putBoolean(KEY_LOCATION_DIALOG_DISMISSED, dismissed).apply();
    }

    private static SharedPreferences getPreferences()
    {
        return ReiSnowReportApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
