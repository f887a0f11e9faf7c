package com.lanvenix.uberutils.json;

import org.json.JSONObject;

/**
 * JSON helpers.
 */
public final class JSONUtils {

    private JSONUtils() {
    }

    /**
     * Returns the value of key as a string, or null when the key is missing or JSON null.
     */
    public static String optJSONString(JSONObject json, String key) {
        return optJSONString(json, key, null);
    }

    /**
     * Returns the value of key as a string (numbers and booleans are converted), or fallback when
     * the key is missing or JSON null.
     */
    public static String optJSONString(JSONObject json, String key, String fallback) {
        return json.isNull(key) ? fallback : json.optString(key, fallback);
    }
}
