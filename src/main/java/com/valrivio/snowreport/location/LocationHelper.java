package com.valrivio.snowreport.location;

import android.content.Context;
import android.location.Criteria;

import com.lanvenix.location.LocationUtility;

/**
 * Utility class used by an activity that also wants to track the location/proximity of the device
 */
public class LocationHelper {

    /**
     * Fits in an int, since 54,000,000 is well below 2,147,483,647.
     */
    private static final int MAX_LOCATION_AGE = 15 * 60 * 60 * 1000; // 15 hrs * 60 min * 60 sec * 1000 ms = 54,000,000ms
    private static final int ONE_KILOMETER = 1000;

    public static LocationUtility getLocationUtility(Context context) {
        // Coarse accuracy at low power. The last argument is a 10,000 m radius (10 × 1000).
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        LocationUtility locationUtility = new LocationUtility(context, 
                criteria, LocationUtility.DEFAULT_TIMER_DELAY, MAX_LOCATION_AGE, ONE_KILOMETER * 10);

        return locationUtility;
    }
}
