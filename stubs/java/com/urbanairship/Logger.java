// Stand-in for Urban Airship's com.urbanairship.Logger: writes to the Android log.
package com.urbanairship;

import android.util.Log;

/**
 * Log lines under the "UrbanAirship" tag.
 */
public final class Logger {
    private static final String TAG = "UrbanAirship";

    private Logger() {
    }

    /** Logs an informational line. */
    public static void info(String message) {
        Log.i(TAG, message);
    }

    /** Logs a warning with its cause. */
    public static void warn(String message, Throwable t) {
        Log.w(TAG, message, t);
    }
}
