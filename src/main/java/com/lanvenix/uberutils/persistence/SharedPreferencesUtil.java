package com.lanvenix.uberutils.persistence;

import android.content.SharedPreferences;

/**
 * SharedPreferences helpers.
 */
public final class SharedPreferencesUtil {

    private SharedPreferencesUtil() {
    }

    /**
     * Saves the editor's changes without blocking the caller; listeners are notified.
     */
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
