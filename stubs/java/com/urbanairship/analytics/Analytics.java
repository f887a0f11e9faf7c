// Stand-in for Urban Airship's com.urbanairship.analytics.Analytics: activity starts and stops are logged.
package com.urbanairship.analytics;

import android.app.Activity;

import com.urbanairship.Logger;

/**
 * Told when each screen starts and stops.
 */
public class Analytics {

    /** Logs the start of an activity. */
    public void activityStarted(Activity activity) {
        Logger.info("Activity started: " + activity.getClass().getName());
    }

    /** Logs the stop of an activity. */
    public void activityStopped(Activity activity) {
        Logger.info("Activity stopped: " + activity.getClass().getName());
    }
}
