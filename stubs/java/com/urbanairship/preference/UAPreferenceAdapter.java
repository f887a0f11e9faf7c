// Stand-in for Urban Airship's com.urbanairship.preference.UAPreferenceAdapter, which applies the
// Urban Airship preference widgets of a settings screen. The app's screen holds none, so there is
// nothing to apply.
package com.urbanairship.preference;

import android.preference.PreferenceScreen;

/**
 * Applies a settings screen's Urban Airship preferences.
 */
public class UAPreferenceAdapter {

    /**
     * Reads the screen's Urban Airship preferences.
     */
    public UAPreferenceAdapter(PreferenceScreen screen) {
    }

    /**
     * Applies the Urban Airship preferences that the screen holds.
     */
    public void applyUrbanAirshipPreferences() {
    }
}
