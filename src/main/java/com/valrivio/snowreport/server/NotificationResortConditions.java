package com.valrivio.snowreport.server;

import org.json.JSONObject;

/**
 * Keeps and encapsulates resort conditions for the user's notifications.
 */
class NotificationResortConditions {

    // The id of the resort that the user has requested notification for
    public int resortId;

    //  The user id that the NotificationResortCondition entry is associated with on the
    //  server.
    public int userId;

    //  The unique notification conditions id for the resort.
    public int resortConditionsId;

    // The server's name for this value is inches_of_snow
    public int inchesOfSnow;

    /**
     * optInt never throws. Missing or non-numeric fields fall back to -9999 for the ids and 3 for
     * inches_of_snow, so -9999 means "not sent" for resortId, userId and resortConditionsId.
     */
    public NotificationResortConditions(JSONObject notificationResortConditionsJsonObject) {
        resortId = notificationResortConditionsJsonObject.optInt("resort_id", -9999);
        userId = notificationResortConditionsJsonObject.optInt("user_id", -9999);
        resortConditionsId = notificationResortConditionsJsonObject.optInt("id", -9999);
        inchesOfSnow = notificationResortConditionsJsonObject.optInt("inches_of_snow", 3);
    }

    @Override
    public String toString() {
        StringBuilder toStringBuilder = new StringBuilder("[" + super.toString())
                .append('\n')
                .append("resortId=")
                .append(resortId)
                .append('\n')
                .append("userId=")
                .append(userId)
                .append('\n')
                .append("resortConditionsId=")
                .append(resortConditionsId)
                .append('\n')
                .append("inchesOfSnow=")
                .append(inchesOfSnow)
                .append('\n')
                .append("]");
        return toStringBuilder.toString();
    }
}
