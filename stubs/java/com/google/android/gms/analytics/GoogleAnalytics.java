// Stand-in for Google Analytics v4 (com.google.android.gms.analytics.GoogleAnalytics): hits are logged, not sent.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Entry point that hands out {@link Tracker}s.
 */
public final class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    /**
     * The one instance for the process.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * A new tracker. The configuration resource is not read: nothing leaves the device.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
