package com.valrivio.snowreport.omniture;

import android.app.Application;

import com.lanvenix.uberutils.UberLog;

/**
 * Base of the analytics events. No analytics SDK is bundled, so an event is recorded by logging
 * its name and variables at info level. Events are immutable, and logging is safe on any thread.
 */
public abstract class TrackEvent {

    private static final String LOG_TAG = "Omniture";

    private final String mDescription;

    /**
     * @param eventName name of the event
     * @param variables name and value pairs describing it
     */
    protected TrackEvent(String eventName, String... variables) {
        StringBuilder builder = new StringBuilder(eventName);
        for (int i = 0; i + 1 < variables.length; i += 2) {
            builder.append(", ").append(variables[i]).append('=').append(variables[i + 1]);
        }
        mDescription = builder.toString();
    }

    /**
     * Records this event for the application.
     *
     * @param app the application sending the event
     */
    public void trackEvent(Application app) {
        UberLog.i(LOG_TAG, "%s: %s", app.getPackageName(), mDescription);
    }
}
