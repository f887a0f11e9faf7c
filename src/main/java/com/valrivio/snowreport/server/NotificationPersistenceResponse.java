/*
 * Parses a server reply into a user id, optional cloud-messaging registration fields and a list of
 * per-resort notification conditions. The constructor first pulls the "user" object through
 * getUserJsonObject, and parsing stops with valid false if it is absent. Any JSONException from a
 * required key marks the response invalid and is logged and reported to Crittercism, and anything
 * set before the failure is kept. Callers should check isValid before trusting getId or the
 * condition list.
 */
package com.valrivio.snowreport.server;

import com.crittercism.app.Crittercism;
import com.lanvenix.uberutils.UberLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps and encapsulates the persistence response from the server.
 */
public class NotificationPersistenceResponse {

    private static final String LOG_TAG = "NotifPersResp";

    //  The SERVER user id
    private String id;

    //  Register ID for Google Cloud Messaging
    private String registrationId = "";

    //  Timestamp of the last device registration.
    private String lastRegistered = "";

    /**
     * True only after every required key has been read; false when "user" is missing or a required
     * read throws.
     */
    private boolean valid;

    // JSON response data assigned to this object
    private ArrayList<NotificationResortConditions> notificationResortConditionsList = new ArrayList<>();

    public NotificationPersistenceResponse(JSONObject response) {

        // Extract the 'user' object
        JSONObject user = getUserJsonObject(response);

        // Without a 'user' object the response cannot be parsed
        if (user == null) {
            // Here id stays null and the condition list stays empty.
            valid = false;
            return;
        }

        try {
            // getString throws when "id" is missing, which jumps to the catch before any
            // conditions are read.
            id = user.getString(Json.ID);

            // Extract the resort conditions for this user
            JSONArray notificationResponseArray = user.getJSONArray(Json.NOTIFICATION_PREFERENCES);

            // getJSONArray throws if "notification_preferences" is absent, so that key is required
            // even for a user with no conditions.
            int size = notificationResponseArray.length();
            for (int i = 0; i < size; i++) {
                // getJSONObject(i) throws when an element is not an object; conditions added
                // before it stay in the list. With three elements where the second is a number,
                // the list holds one condition and valid is false.
                JSONObject conditionJson = notificationResponseArray.getJSONObject(i);
                NotificationResortConditions condition = new NotificationResortConditions(conditionJson);
                notificationResortConditionsList.add(condition);
            }

            // Extract GCM info
            JSONObject gcmDeviceJsonObject = user.optJSONObject(Json.GCM_DEVICE);
            // "gcm_device" is optional; without it both fields keep their "" defaults, and
            // optString also gives "" for a missing key.
            if (gcmDeviceJsonObject != null) {
                registrationId = gcmDeviceJsonObject.optString(Json.REGISTRATION_ID);
                lastRegistered = gcmDeviceJsonObject.optString(Json.LAST_REGISTERED_AT);
            }

            valid = true;

        } catch (JSONException e) {
            valid = false;
            UberLog.w(LOG_TAG, e.getMessage(), e);
            Crittercism.logHandledException(e);
        }
    }

    /**
     * Extract the 'user' object
     */
    private static JSONObject getUserJsonObject(JSONObject response) {

        JSONObject user = null;

        try {
            // getJSONObject throws when "user" is missing or is not an object; the exception is
            // logged and null is returned so the constructor can mark the response invalid.
            user = response.getJSONObject(Json.USER);
        } catch (JSONException e) {
            UberLog.w(LOG_TAG, e.getMessage(), e);
            Crittercism.logHandledException(e);
        }

        return user;
    }

    public String getId() {
        return id;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Returns a read-only view, so a caller's add or remove throws UnsupportedOperationException.
     */
    public List<NotificationResortConditions> getNotificationResortConditionsList() {
        return Collections.unmodifiableList(notificationResortConditionsList);
    }

    @Override
    public String toString() {
        StringBuilder toStringBuilder = new StringBuilder("[" + super.toString())
                .append('\n')
                .append("id=")
                .append(id)
                .append('\n')
                .append("registrationId=")
                .append(registrationId)
                .append('\n')
                .append("lastRegistered=")
                .append(lastRegistered)
                .append('\n')
                .append("valid=")
                .append(valid)
                .append('\n')
                .append("notificationResortConditionsList=")
                .append(notificationResortConditionsList.toString())
                .append('\n')
                .append("]");
        return toStringBuilder.toString();
    }

    /**
     * Key names read by the constructor and by getUserJsonObject.
     */
    public interface Json {
        String USER = "user";
        String ID = "id";
        String GCM_DEVICE = "gcm_device";
        String REGISTRATION_ID = "registration_id";
        String LAST_REGISTERED_AT = "last_registered_at";
        String NOTIFICATION_PREFERENCES = "notification_preferences";
    }
}
