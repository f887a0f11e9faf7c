// Stand-in for Google Analytics v4 (com.google.android.gms.analytics.Tracker): send() logs each hit's fields.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Logs hits, each with the current screen name.
 */
public class Tracker {
    private static final String TAG = "GAv4";

    private String mScreenName;

    Tracker() {
    }

    /**
     * Screen name added to every later hit as "&cd".
     */
    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * Logs the hit's fields, sorted by name.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(params);
        if (mScreenName != null && !hit.containsKey("&cd")) {
            hit.put("&cd", mScreenName);
        }
        Log.i(TAG, "Hit " + hit);
    }
}
