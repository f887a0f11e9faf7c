package com.lanvenix.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A helper class for performing location services on Android devices. This
 * class encapsulates the LocationManager class and performs other search
 * location related tasks.
 */
public class LocationUtility {

    /**
     * One LocationManager, fetched at construction, serves every request and removal made through
     * this instance.
     */
    protected LocationManager lm;

    /**
     * Only the timeout timer from the latest getSingleLocation call is kept;
     * cancelLocationRequests cancels that one.
     */
    private Timer timer;

    /** The wrapper registered by the latest getSingleLocation call; removals must name it. */
    private SingleShotLocationListener singleShotListener;

    private final Criteria criteria;

    private final int timerDelay;

    /**
     * In milliseconds. It is the freshness window for cached fixes, the polling interval and the
     * threshold in isBetterLocation.
     */
    private final int locationMaxAge;

    private final int locationMinDistanceMeters;

    private static final String LOG_TAG = "LocationUtility";
    
    /** Default amount of time to poll for location. */
    public static final int DEFAULT_TIMER_DELAY = 20000;
    
    /** Default amount of time a location is valid. */
    public static final int DEFAULT_LOCATION_MAX_AGE = 60000;
    
    /** Default distance that will trigger an event. */
    public static final int DEFAULT_LOCATION_MAX_DISTANCE_METERS = 20;

    /**
     * Initialize this helper class. See the description of parameters for more
     * information.
     * 
     * @param context
     *            Passed on from the Activity.
     * @param criteria
     *            Used to choose best provider.
     * @param timerDelay
     *            Time to wait for a location to be returned from a provider.
     * @param locationMaxAge
     *            The age of a location acquired from a provider to consider it
     *            as recent.
     * @param locationMinDistanceMeters
     *            The minimum distance that the device has to travel before
     *            receiving an update
     */
    public LocationUtility(Context context, Criteria criteria, int timerDelay, int locationMaxAge,
            int locationMinDistanceMeters) {
        this.criteria = criteria;
        this.timerDelay = timerDelay;
        this.locationMaxAge = locationMaxAge;
        this.locationMinDistanceMeters = locationMinDistanceMeters;
        
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public LocationUtility(Context context, Criteria criteria) {
        this(context, criteria, DEFAULT_TIMER_DELAY, DEFAULT_LOCATION_MAX_AGE,
                DEFAULT_LOCATION_MAX_DISTANCE_METERS);
    }

    public LocationUtility(Context context) {
        this(context, new Criteria(), DEFAULT_TIMER_DELAY, DEFAULT_LOCATION_MAX_AGE,
                DEFAULT_LOCATION_MAX_DISTANCE_METERS);
    }

    /**
     * Determines whether one or more location providers are enabled.
     * 
     * @param context
     *            The context.
     * @return True if at least one location provider is enabled, otherwise
     *         false.
     */
    public static boolean areLocationServicesEnabled(Context context) {
        // Static, so it fetches its own LocationManager instead of using the instance field.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gpsEnabled = isProviderEnabled(lm, LocationManager.GPS_PROVIDER);

        boolean networkEnabled = isProviderEnabled(lm, LocationManager.NETWORK_PROVIDER);

        // Only GPS and network count; the passive provider is not checked.
        return (gpsEnabled || networkEnabled);
    }

    /**
     * Determines whether the provider is enabled or disabled.
     * 
     * @param lm
     *            The location manager.
     * @param provider
     *            The provider to check.
     * @return True if the provider is enabled, otherwise false.
     */
    private static boolean isProviderEnabled(LocationManager lm, String provider) {
        boolean isEnabled = false;

        /* Any exception from the location manager is treated as the
         * provider being disabled.
         */
        try {
            isEnabled = lm.isProviderEnabled(provider);
        } catch (Exception ex) {
            /* Do nothing. */
        }

        return isEnabled;
    }

    /**
     * Returns a single location to the supplied callback. First checks the last
     * known locations and if recent enough will return that location. If the
     * last known location is not recent (see locationMaxAge) then the device is
     * polled to find a location. If a new location is not received prior to
     * timerDelay then a null value is passed to the callback function.
     * 
     * @param context
     *            The context.
     * @param listener
     *            The callback method.
     * @return True if GPS or Network services are enabled and can continue
     *         polling, otherwise false.
     */
    public boolean getSingleLocation(Context context, final LocationListener listener) {
        boolean locationRequested = true;

        Location lastLocation = getLastLocation();
        // With the default 60000 ms, a cached fix from 45 s ago goes to the listener at once, on
        // the caller's thread. A fix from 70 s ago starts polling instead.
        if (lastLocation != null && lastLocation.getTime() > System.currentTimeMillis() - locationMaxAge) {
            listener.onLocationChanged(lastLocation);
        } else {
            // Zero time and distance take the first fix the provider reports; the single-shot
            // wrapper stops updates after it.
            locationRequested = getLocation(context, listener, 0, 0, true);
            final LocationListener registered = singleShotListener;

            if (locationRequested) {
                // Each call makes a new Timer and replaces the reference to any earlier one.
                timer = new Timer();

                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // Runs on the Timer's own thread, not the caller's, so a null callback can
                        // arrive off the main thread.
                        lm.removeUpdates(registered);
                        listener.onLocationChanged((Location) null);
                    }
                }, timerDelay);
            }
        }

        return locationRequested;
    }

    /**
     * Starts listening for location changes.
     * 
     * @param context
     *            The context.
     * @param listener
     *            The callback method.
     * @return True if GPS or Network services are enabled and can continue
     *         polling, otherwise false.
     */
    public boolean startLocationPolling(Context context, LocationListener listener) {
        // With the defaults, updates come at most every 60 s and after moving at least 20 m.
        return getLocation(context, listener, locationMaxAge, locationMinDistanceMeters, false);
    }

    /**
     * Starts listening for location changes.
     * 
     * @param context
     *            The context.
     * @param listener
     *            The callback method.
     * @param minTime
     *            The minimum interval of time between location updates, in
     *            milliseconds
     * @param minDistance
     *            Minimum distance between location updates, in meters.
     * @param singleUpdate
     *            Whether to stop after the first update.
     * @return True if GPS or Network services are enabled and can continue
     *         polling, otherwise false.
     */
    private boolean getLocation(Context context, LocationListener listener, int minTime,
            int minDistance, boolean singleUpdate) {
        boolean started = false;

        // Passing true skips disabled providers. A null result means none is enabled, and false is
        // returned without registering.
        String provider = lm.getBestProvider(criteria, true);
        if (provider != null) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Getting location from = " + provider);
            }

            /* If the provider is the network then make sure there is
             * a connection.
             */
            if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                // A network provider with no active or connecting network is not used; the method
                // returns false before registering.
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm.getActiveNetworkInfo() == null
                        || !cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
                    return started;
                }
            }

            // Wrapping the listener makes it remove itself after the first fix.
            lm.requestLocationUpdates(provider, minTime, minDistance,
                    singleUpdate ? (singleShotListener = new SingleShotLocationListener(listener)) : listener);
            started = true;
        }

        return started;
    }

    /**
     * Returns the last known location from all available providers.
     * 
     * @return The best location restricted by LocationManager.getProviders().
     */
    private Location getLastLocation() {
        // Disabled providers are included because they may still hold a cached last fix.
        List<String> providers = lm.getProviders(false); // get all providers
                                                         // even if disabled

        Location bestLocation = null;

        for (String provider : providers) {
            Location location = lm.getLastKnownLocation(provider);

            if (location != null) {
                if (bestLocation == null) {
                    bestLocation = location;
                } else if (isBetterLocation(location, bestLocation)) {
                    bestLocation = location;
                }
            }
        }

        return bestLocation;
    }

    /**
     * Determines whether one Location reading is better than the current
     * Location fix.
     * 
     * @param location
     *            The new Location that you want to evaluate
     * @param currentBestLocation
     *            The current Location fix, to which you want to compare the new
     *            one
     * @return True if the new Location is better than the current Location fix,
     *         otherwise false
     */
    public boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean betterLocation;
        if (location == null) {
            /* No new location is never better */
            betterLocation = false;
        } else if (currentBestLocation == null) {
            /* A new location is always better than no location */
            betterLocation = true;
        } else {

            /* Check whether the new location fix is newer or older */
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // With the default 60000 ms, a fix 90000 ms newer wins whatever its accuracy. One
            // 90000 ms older always loses.
            boolean isSignificantlyNewer = timeDelta > locationMaxAge;
            boolean isSignificantlyOlder = timeDelta < -locationMaxAge;
            boolean isNewer = timeDelta > 0;

            /* If the new location is newer than the current one by more than
             * locationMaxAge, use it because the user has likely moved.*/
            if (isSignificantlyNewer) {
                betterLocation = true;
                /* If the new location is older by more than locationMaxAge,
                 * it must be worse */
            } else if (isSignificantlyOlder) {
                betterLocation = false;
            } else {

                /* Check whether the new location fix is more or 
                 * less accurate */
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                
                // Accuracy is a radius in metres, so larger is worse. The int cast drops
                // fractions: 10.7 against 10.2 gives 0, which counts as equal.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // For example, 250 m against 30 m gives 220, so the newer fix is rejected even
                // from the same provider. 100 m against 30 m gives 70, which is still accepted if
                // newer and from the same provider.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                /* Check if the old and new location are from the same provider */
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                /* Determine location quality using a combination of 
                 * timeliness and accuracy */
                if (isMoreAccurate) {
                    // A more accurate fix wins within the time window even if it is older.
                    betterLocation = true;
                } else if (isNewer && !isLessAccurate) {
                    betterLocation = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    betterLocation = true;
                } else {
                    betterLocation = false;
                }
            }
        }

        return betterLocation;
    }

    /**
     * Checks whether two providers are the same.
     * 
     * @param provider1
     *            The first provider.
     * @param provider2
     *            The second provider.
     * @return True if both providers are the same, otherwise false.
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as equal. Otherwise the names are compared ignoring case.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equalsIgnoreCase(provider2);
    }

    /**
     * Cancel all active location requests.
     * 
     * @param listener
     *            The location listener to remove.
     */
    public void cancelLocationRequests(LocationListener listener) {
        // Cancelling the timer discards the pending timeout, so no null callback follows the
        // removal.
        if (timer != null) {
            timer.cancel();
        }

        lm.removeUpdates(listener);
        if (singleShotListener != null && singleShotListener.listener == listener) {
            lm.removeUpdates(singleShotListener);
        }
    }

    /**
     * Starts listening for passive location changes. Requires API level 8 or
     * greater, otherwise no changes will occur.
     * 
     * @param listener
     *            The callback method.
     * @return True if passive location polling can occur, otherwise false.
     */
    public boolean startPassivePolling(LocationListener listener) {
        // The passive provider exists only from API level 8 (FROYO). On older devices nothing is
        // registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, listener);
            return true;
        }

        return false;
    }

    /**
     * Starts receiving intentes when the device is within a certain range.
     * 
     * @param latitude
     *            The latitude of the center point of the alert region.
     * @param longitude
     *            The longitude of the center point of the alert region.
     * @param radius
     *            The radius of the region, specified in meters.
     * @param expiration
     *            The amount of time the request is valid, specified in
     *            milliseconds.
     * @param intent
     *            The intent to receive when the device crosses the request area.
     *            The system sends broadcast intents to the PendingIntent with
     *            an extra that uses the key 'entering', set to true if the
     *            device is entering the proximity region; false if it is
     *            exiting. The intent might also include extras for other
     *            related properties, such as EXTRA_SINGLE_SHOT.
     */
    public void addProximityAlert(double latitude, double longitude, float radius, long expiration,
            PendingIntent intent) {
        lm.addProximityAlert(latitude, longitude, radius, expiration, intent);
    }

    /**
     * Removes the proximity alert with the given PendingIntent.
     * 
     * @param intent
     *            The PendingIntent that was used with addProximityAlert() to
     *            add the original alert.
     */
    public void removeProximityAlert(PendingIntent intent) {
        lm.removeProximityAlert(intent);
    }

    /**
     * A simple implementation of the LocationListener interface that pass-through 
     * events except the onLocationChanged method, which is
     * used to automatically remove itself (AKA one shot). 
     */
    private class SingleShotLocationListener implements LocationListener {

        private LocationListener listener;

        SingleShotLocationListener(LocationListener listener) {
            this.listener = listener;
        }

        /**
         * Removes this wrapper and cancels the timeout before forwarding, so the caller gets
         * exactly this one fix. Being an inner class lets it call cancelLocationRequests.
         */
        public void onLocationChanged(Location location) {
            cancelLocationRequests(this);
            listener.onLocationChanged(location);
        }

        public void onProviderDisabled(String provider) {
            listener.onProviderDisabled(provider);
        }

        public void onProviderEnabled(String provider) {
            listener.onProviderEnabled(provider);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            listener.onStatusChanged(provider, status, extras);
        }
    }
}
