// Stand-in for Urban Airship's com.urbanairship.richpush.RichPushManager (3.x API): the inbox comes from the
// replacement push server (GET {server}/devices/{deviceId}/messages).
package com.urbanairship.richpush;

import android.os.Handler;
import android.os.Looper;

import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.http.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the device's messages into its inbox and tells listeners how that went.
 */
public class RichPushManager {

    /** Told on the main thread when a refresh ends. */
    public interface Listener {
        /** The refresh ended; false when the messages could not be fetched. */
        void onUpdateMessages(boolean success);

        /** The user was updated. */
        void onUpdateUser(boolean success);
    }

    final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final String mDeviceUrl;
    private final RichPushUser mUser = new RichPushUser(new RichPushInbox(this));
    private final List<Listener> mListeners = new ArrayList<Listener>();

    /**
     * Made by UAirship.takeOff with the device's URL on the server, {server}/devices/{deviceId}.
     */
    public RichPushManager(String deviceUrl) {
        mDeviceUrl = deviceUrl;
    }

    public static RichPushManager shared() {
        return UAirship.shared().getRichPushManager();
    }

    public RichPushUser getRichPushUser() {
        return mUser;
    }

    /** Call on the main thread. */
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    /** Call on the main thread. */
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Fetches the messages off the main thread; on the main thread the inbox takes them and the
     * listeners get onUpdateMessages.
     */
    public void refreshMessages() {
        Request.BACKGROUND.execute(() -> {
            List<RichPushMessage> fetched = null;
            try {
                JSONArray array = Request.send("GET", mDeviceUrl + "/messages", null).getJSONArray("messages");
                fetched = new ArrayList<RichPushMessage>();
                for (int i = 0; i < array.length(); i++) {
                    fetched.add(RichPushMessage.fromJson(array.getJSONObject(i)));
                }
            } catch (IOException | JSONException | ParseException e) {
                fetched = null;
                Logger.warn("Fetching messages failed", e);
            }
            final List<RichPushMessage> messages = fetched;
            mMainHandler.post(() -> {
                if (messages != null) {
                    mUser.getInbox().setMessages(messages);
                }
                for (Listener listener : new ArrayList<Listener>(mListeners)) {
                    listener.onUpdateMessages(messages != null);
                }
            });
        });
    }

    /** POSTs {"ids":[..]} to {device URL}{path} off the main thread; a failure is logged. */
    void sendIds(final String path, final JSONArray ids) {
        if (ids.length() == 0) {
            return;
        }
        Request.BACKGROUND.execute(() -> {
            try {
                Request.send("POST", mDeviceUrl + path, new JSONObject().put("ids", ids));
            } catch (IOException | JSONException e) {
                Logger.warn("POST " + path + " failed", e);
            }
        });
    }
}
