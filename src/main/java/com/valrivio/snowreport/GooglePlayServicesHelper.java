/*
 * Two checks for whether Google Play services can be used on the device, each returning true only
 * for ConnectionResult.SUCCESS.
 */
package com.valrivio.snowreport;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lanvenix.uberutils.UberLog;

/*
 * Google Play services helper methods
 */
public class GooglePlayServicesHelper {
    private static final String LOG_TAG = "GooglePSHelper";

    /**
     * Reports availability without showing any user interface.
     */
    public static boolean checkPlayServices(Context context) {

        boolean isAvailable = false;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            isAvailable = true;
        }

        return isAvailable;
    }

    /**
     * On a user-recoverable error it shows the library's resolution dialog, whose result returns
     * to the activity under requestCode; other errors are only logged. Both cases return false.
     */
    public static boolean checkPlayServices(Activity activity, int requestCode) {

        boolean isAvailable = false;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, requestCode).show();
            } else {
                UberLog.i(LOG_TAG, "This device is not supported.");
            }
        } else {
            isAvailable = true;
        }

        return isAvailable;
    }

} // end class
