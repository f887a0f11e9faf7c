package com.valrivio.snowreport.server;

import android.util.SparseArray;

import com.crittercism.app.Crittercism;
import com.valrivio.snowreport.model.Resort;
import com.lanvenix.uberutils.UberLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds resort conditions instances
 */
public class NotificationResortConditionsListBuilder {

    // Log tag
    private static final String LOG_TAG = "NotiResCondBuilder";

    /**
     * Both request getters reuse these two objects. Each call overwrites
     * "notification_preferences_attributes" and returns the same instance, so a request obtained
     * earlier changes when the other getter is called.
     */
    private JSONObject notificationResortConditionsListRequest = new JSONObject();
    private JSONObject notificationPreferences = new JSONObject();
    private JSONArray resortAddUpdateConditionsArray = new JSONArray();
    private JSONArray resortDestroyConditionsArray = new JSONArray();

    /**
     * These maps are keyed by resort id. Adding the same resort twice replaces its map entry, but
     * the JSON array then holds two entries for it.
     */
    private SparseArray<Resort> addUpdateResorts = new SparseArray<Resort>();
    private SparseArray<Resort> destroyResorts = new SparseArray<Resort>();

    /**
     * Add a resort instance that needs to be copied to a destroy request to the remote server
     */
    public void addDestroyResortConditions(Resort resort) {
        JSONObject conditionJson = buildDestroyResortConditionServerInstance(resort);
        if (conditionJson != null) {
            resortDestroyConditionsArray.put(conditionJson);
            destroyResorts.put(resort.getId(), resort);
        }
    }

    /**
     * Add a resort instance that needs to be copied to an add/update request to the remote server
     */
    public void addUpdateResortConditions(Resort resort) {
        JSONObject conditionJson = buildAddUpdateResortConditionServerInstance(resort);
        if (conditionJson != null) {
            resortAddUpdateConditionsArray.put(conditionJson);
            addUpdateResorts.put(resort.getId(), resort);
        }
    }

    /**
     * Test if a resort instance has been added to the add/update request
     */
    public boolean isAddUpdateResort(int resortId) {
        return addUpdateResorts.indexOfKey(resortId) >= 0;
    }

    /**
     * Get a resort instance that has been added to the add/update request
     */
    public Resort getAddUpdateResort(int resortId) {
        return addUpdateResorts.get(resortId);
    }

    /**
     * Test if a resort instance has been added to the destroy request
     */
    public boolean isDestroyResort(int resortId) {
        // A server id of -1 means no server-side conditions exist. Such a resort is still in
        // destroyResorts and in the destroy array.
        Resort resort = destroyResorts.get(resortId);

        // Only counts if the resort has a valid server id
        return resort != null &&
                resort.getNotifyConditionsServerId() != Resort.NOTIFY_CONDITIONS_SERVER_ID_NOT_SET;
    }

    /**
     * This returns the builder's own map, so any change a caller makes is seen by the builder.
     */
    public SparseArray<Resort> getDestroyResorts() {
        return destroyResorts;
    }

    public SparseArray<Resort> getAddUpdateResorts() {
        return addUpdateResorts;
    }

    /**
     * A persisted entry is sent as {"id": serverId, "inches_of_snow": n} and a new one as
     * {"resort_id": resortId, "inches_of_snow": n}. After a JSONException the partly filled object
     * is still returned.
     */
    private static JSONObject buildAddUpdateResortConditionServerInstance(Resort resort) {
        JSONObject resortJsonObject = new JSONObject();
        try {

            if (resort.isNotifyConditionsPersistedOnServer()) {
                UberLog.d(LOG_TAG, "build_UPDATE_ResortConditionServerInstance()");

                // Already persisted on the server, so identify it by its server id
                resortJsonObject.put("id",
                        resort.getNotifyConditionsServerId());
            } else {
                UberLog.d(LOG_TAG, "build_ADD_ResortConditionServerInstance()");
                resortJsonObject.put("resort_id", resort.getId());
            }

            resortJsonObject.put("inches_of_snow",
                    resort.getNotifyConditionSnowDepth());

        } catch (JSONException e) {
            UberLog.w(LOG_TAG, e.getMessage(), e);
            Crittercism.logHandledException(e);
        }

        return resortJsonObject;
    }

    /**
     * Create a resort notification conditions instance. Add the id and set the _destroy flag
     * to true.
     */
    public static JSONObject buildDestroyResortConditionServerInstance(Resort resort) {
        JSONObject resortJsonObject = new JSONObject();
        try {
            UberLog.d(LOG_TAG, "build_DESTROY_ResortConditionServerInstance()");
            resortJsonObject.put("id",
                    resort.getNotifyConditionsServerId());
            resortJsonObject.put("_destroy", true);
        } catch (JSONException e) {
            UberLog.w(LOG_TAG, e.getMessage(), e);
            Crittercism.logHandledException(e);
        }

        return resortJsonObject;
    }


    /**
     * Build the add/update request body, wrapping the collected conditions in the 'user' object.
     */
    JSONObject getNotificationResortConditionsListAddUpdateRequest() {

        try {
            notificationPreferences.put("notification_preferences_attributes",
                    resortAddUpdateConditionsArray);

            notificationResortConditionsListRequest.put("user", notificationPreferences);
        } catch (JSONException e) {
            UberLog.w(LOG_TAG, e.getMessage(), e);
            Crittercism.logHandledException(e);
        }

        return notificationResortConditionsListRequest;
    }

    /**
     * Build the destroy request body, wrapping the collected conditions in the 'user' object.
     */
    JSONObject getNotificationResortConditionsListDestroyRequest() {

        try {
            notificationPreferences.put("notification_preferences_attributes",
                    resortDestroyConditionsArray);

            notificationResortConditionsListRequest.put("user", notificationPreferences);
        } catch (JSONException e) {
            UberLog.w(LOG_TAG, e.getMessage(), e);
            Crittercism.logHandledException(e);
        }

        return notificationResortConditionsListRequest;
    }
}
