// Stand-in for Urban Airship's com.urbanairship.preference.UAPreferenceAdapter: ties a push on/off
// preference of the settings screen to PushManager.
package com.urbanairship.preference;

import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;

import com.urbanairship.push.PushManager;

/**
 * Finds the two-state preference keyed {@link #PUSH_ENABLE_KEY} (a CheckBoxPreference or
 * SwitchPreference) in a settings screen, shows the push state in it, and applies it on request.
 * A screen without one is left alone.
 */
public class UAPreferenceAdapter {
    /** Key of the push on/off preference. */
    public static final String PUSH_ENABLE_KEY = "push_enable";

    private final TwoStatePreference mPushPreference;

    /**
     * Reads the screen; the push preference, if any, is set to the current push state.
     */
    public UAPreferenceAdapter(PreferenceScreen screen) {
        Preference preference = screen.findPreference(PUSH_ENABLE_KEY);
        mPushPreference = preference instanceof TwoStatePreference ? (TwoStatePreference) preference : null;
        if (mPushPreference != null) {
            mPushPreference.setChecked(PushManager.shared().isPushEnabled());
        }
    }

    /**
     * Turns push on or off as the push preference says.
     */
    public void applyUrbanAirshipPreferences() {
        if (mPushPreference == null) {
            return;
        }
        if (mPushPreference.isChecked()) {
            PushManager.shared().enablePush();
        } else {
            PushManager.shared().disablePush();
        }
    }
}
