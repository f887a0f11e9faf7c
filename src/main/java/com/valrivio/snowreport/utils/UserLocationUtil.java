package com.valrivio.snowreport.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

/**
 * Keeps the user's last known location, so a later lookup that cannot start can fall back on it.
 */
public final class UserLocationUtil
{
    private static final String PREFS_NAME = "userLocationPreferences";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_PROVIDER = "provider";
    private static final String KEY_TIME = "time";

    private UserLocationUtil()
    {
        // do nothing
    }

    /**
     * Stores the location. A null location, as sent on a lookup timeout, is ignored. Safe on any
     * thread.
     */
    public static void persistUserLocation(Location location, Context context)
    {
        if (location == null)
        {
            return;
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(KEY_LATITUDE, Double.doubleToRawLongBits(location.getLatitude()))
                .putLong(KEY_LONGITUDE, Double.doubleToRawLongBits(location.getLongitude()))
                .putString(KEY_PROVIDER, location.getProvider())
                .putLong(KEY_TIME, location.getTime())
                .apply();
    }

    /**
     * @return the last stored location, or null when none was stored
     */
    public static Location retrievePersistedUserLocation(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!prefs.contains(KEY_LATITUDE) || !prefs.contains(KEY_LONGITUDE))
        {
            return null;
        }
        Location location = new Location(prefs.getString(KEY_PROVIDER, null));
        location.setLatitude(Double.longBitsToDouble(prefs.getLong(KEY_LATITUDE, 0)));
        location.setLongitude(Double.longBitsToDouble(prefs.getLong(KEY_LONGITUDE, 0)));
        location.setTime(prefs.getLong(KEY_TIME, 0));
        return location;
    }
}
