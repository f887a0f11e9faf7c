package com.valrivio.snowreport.push;

import android.app.Application;

import com.valrivio.snowreport.R;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.util.Set;

/**
 * The app's entry points to Urban Airship push: take-off, the push switch and the device tags.
 */
public final class ReiSnowReportPushManager
{
    /** Prefix of the tags that stand for favorite resorts (see Resort.getUrbanAirshipTagName). */
    private static final String RESORT_TAG_PREFIX = "RESORT_";

    private ReiSnowReportPushManager()
    {
        // do nothing
    }

    /**
     * Takes off Urban Airship with the app's push settings. Must run in Application.onCreate,
     * before anything else uses Urban Airship.
     */
    public static void initializeUrbanAirship(Application app)
    {
        AirshipConfigOptions options = new AirshipConfigOptions();
        options.pushServerUrl = app.getString(R.string.push_server_base_url);
        UAirship.takeOff(app, options);
    }

    /**
     * Turns push notifications on.
     */
    public static void enablePush()
    {
        PushManager.shared().enablePush();
    }

    /**
     * Turns push notifications off.
     */
    public static void disablePush()
    {
        PushManager.shared().disablePush();
    }

    /**
     * Adds to the favorite resorts' tags the device's other current tags, so that replacing the
     * device's tags with the set changes only the resort tags. Runs on a worker thread.
     *
     * @param tags the favorite resorts' tags; the device tags are added to it
     */
    public static void addDeviceTags(Set<String> tags)
    {
        for (String tag : PushManager.shared().getTags())
        {
            if (!tag.startsWith(RESORT_TAG_PREFIX))
            {
                tags.add(tag);
            }
        }
    }
}
