/*
 * Static helpers that query the device: whether it has telephony, a name built from its
 * manufacturer and model, and whether a network connection is up.
 */
package com.valrivio.snowreport.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.lanvenix.uberutils.StringUtils;

public final class DeviceUtils
{
    private DeviceUtils()
    {
        // do nothing
    }

    /**
     * Returns a value indicating wether or not telephony is available on this device.
     */
    public static boolean isTelephonyAvailable(Context context)
    {
        boolean telephonyAvailableOnDevice = context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        return telephonyAvailableOnDevice;
    }

    public static String getDeviceName()
    {
        StringBuilder builder = new StringBuilder();
        // Blank parts are skipped and the underscore goes in only between two present parts. Both
        // present gives manufacturer_model, one present gives that part alone, and none gives
        // "Unknown".
        if (StringUtils.isNotBlank(Build.MANUFACTURER))
        {
            builder.append(Build.MANUFACTURER);
        }

        if (StringUtils.isNotBlank(Build.MODEL))
        {
            if (builder.length() > 0)
            {
                builder.append('_');
            }
            builder.append(Build.MODEL);
        }

        String deviceName;
        if (builder.length() > 0)
        {
            deviceName = builder.toString();
        }
        else
        {
            deviceName = "Unknown";
        }

        return deviceName;
    }

    public static boolean isNetworkAvailable(Context context)
    {
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network the info is null, which counts as not connected; a connected
        // network does not prove the internet is reachable.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        return isConnected;
    }

}
