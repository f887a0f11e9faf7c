// Stand-in for Urban Airship's com.urbanairship.push.PushManager (3.x API): the push switch is kept on the
// device; tags go to the replacement push server.
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.http.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The device's push settings: the push switch, the tags, and the device id the server knows it by.
 */
public class PushManager {
    private static final String PREFERENCES = "com.urbanairship.push";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_PUSH_ENABLED = "push_enabled";
    private static final String KEY_TAGS = "tags";

    private final SharedPreferences mPreferences;
    private final String mDeviceUrl;
    private final String mDeviceId;

    /**
     * Made by UAirship.takeOff. The device id is made once and kept.
     */
    public PushManager(Context context, String serverUrl) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String deviceId = mPreferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            mPreferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        mDeviceId = deviceId;
        mDeviceUrl = serverUrl + "/devices/" + deviceId;
    }

    public static PushManager shared() {
        return UAirship.shared().getPushManager();
    }

    /** The id the push server knows this device by. */
    public String getDeviceId() {
        return mDeviceId;
    }

    /** Turns push on. */
    public void enablePush() {
        mPreferences.edit().putBoolean(KEY_PUSH_ENABLED, true).apply();
    }

    /** Turns push off. */
    public void disablePush() {
        mPreferences.edit().putBoolean(KEY_PUSH_ENABLED, false).apply();
    }

    /** Whether push is on; off until enabled. */
    public boolean isPushEnabled() {
        return mPreferences.getBoolean(KEY_PUSH_ENABLED, false);
    }

    /** The device's tags as last set. */
    public Set<String> getTags() {
        return new HashSet<>(mPreferences.getStringSet(KEY_TAGS, Collections.<String>emptySet()));
    }

    /**
     * Replaces the device's tags, kept on the device and on the server (PUT /devices/{id}/tags),
     * off the main thread. A failure is logged.
     */
    public void setTags(Set<String> tags) {
        mPreferences.edit().putStringSet(KEY_TAGS, new HashSet<>(tags)).apply();
        final JSONArray tagArray = new JSONArray(tags);
        Request.BACKGROUND.execute(() -> {
            try {
                Request.send("PUT", mDeviceUrl + "/tags", new JSONObject().put("tags", tagArray));
                Logger.info("Tags set: " + tagArray);
            } catch (IOException | JSONException e) {
                Logger.warn("Setting tags failed", e);
            }
        });
    }
}
