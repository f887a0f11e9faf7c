// Stand-in for Urban Airship's SDK entry point (com.urbanairship.UAirship, 3.x API): it talks to the
// replacement push server named in AirshipConfigOptions.
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.analytics.Analytics;
import com.urbanairship.push.PushManager;
import com.urbanairship.richpush.RichPushManager;

/**
 * Holds the push and rich push managers. {@link #takeOff} must run (in Application.onCreate)
 * before {@link #shared}.
 */
public class UAirship {
    private static UAirship sShared;

    private final Context mContext;
    private final Analytics mAnalytics = new Analytics();
    private final PushManager mPushManager;
    private final RichPushManager mRichPushManager;

    private UAirship(Application application, String serverUrl) {
        mContext = application.getApplicationContext();
        mPushManager = new PushManager(mContext, serverUrl);
        mRichPushManager = new RichPushManager(serverUrl + "/devices/" + mPushManager.getDeviceId());
    }

    /**
     * Sets up the managers for this application (replacing any earlier ones) and starts fetching
     * the inbox.
     *
     * @throws IllegalArgumentException when options.pushServerUrl is not set
     */
    public static synchronized void takeOff(Application application, AirshipConfigOptions options) {
        if (options == null || options.pushServerUrl == null) {
            throw new IllegalArgumentException("AirshipConfigOptions.pushServerUrl must be set");
        }
        sShared = new UAirship(application, options.pushServerUrl.replaceAll("/+$", ""));
        sShared.mRichPushManager.refreshMessages();
    }

    /**
     * The instance made by takeOff.
     *
     * @throws IllegalStateException before takeOff
     */
    public static synchronized UAirship shared() {
        if (sShared == null) {
            throw new IllegalStateException("UAirship.takeOff must be called before shared()");
        }
        return sShared;
    }

    public Context getApplicationContext() {
        return mContext;
    }

    public Analytics getAnalytics() {
        return mAnalytics;
    }

    public PushManager getPushManager() {
        return mPushManager;
    }

    public RichPushManager getRichPushManager() {
        return mRichPushManager;
    }
}
