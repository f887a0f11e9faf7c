// Stand-in for the Crittercism crash-reporting agent (com.crittercism.app.Crittercism): it only logs.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

/**
 * Reports handled exceptions to the log instead of a crash-reporting service. Works before
 * {@link #initialize} too.
 */
public final class Crittercism {
    private static final String TAG = "Crittercism";

    private static String sAppId;

    private Crittercism() {
    }

    /**
     * Remembers the app id; later reports name it.
     */
    public static void initialize(Context context, String appId) {
        sAppId = appId;
        Log.i(TAG, "Initialized for app " + appId);
    }

    /**
     * Logs a handled exception with its stack trace. The caller always carries on.
     */
    public static void logHandledException(Throwable t) {
        Log.w(TAG, "Handled exception (app " + sAppId + ")", t);
    }
}
