/*
 * Tests LocationUtility and the onboarding screen on Robolectric's location manager.
 * AppHost.setLocation pushes a reading through every provider, and the shared listener records
 * each delivered Location, or null when a request gives up, in fixes. The tests cover a paused
 * screen that misses a reading, single requests that time out or reuse the last reading,
 * continuous and passive polling until they are cancelled, and the checks for enabled services.
 */
package com.lanvenix.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.valrivio.snowreport.AppHost;
import com.valrivio.snowreport.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Job 28: LocationUtility on Robolectric's location manager.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationUtilityTest {
    /**
     * The onboarding screen shows this text while it waits, so its absence from AppHost.describe
     * means a location reached the screen.
     */
    private static final String FINDING = "Finding your location";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Location> fixes = Collections.synchronizedList(new ArrayList<Location>());
    /**
     * Only onLocationChanged records anything; provider and status changes are ignored.
     */
    private final LocationListener listener = new LocationListener() {
        public void onLocationChanged(Location location) {
            fixes.add(location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    @Test
    public void onboardingGetsTheFixButNotWhilePaused() throws Exception {
        // setup runs the screen's create, start and resume before it is paused.
        ActivityController<OnboardingActivity> paused = Robolectric.buildActivity(OnboardingActivity.class).setup();
        // onPause cancels the screen's request: the fix below reaches only the open screen.
        paused.pause();
        Activity waiting = AppHost.open(OnboardingActivity.startActivityIntent(context));
        AppHost.setLocation(47.61, -122.33);
        // The screen that was open when the location arrived no longer shows the waiting text.
        assertFalse(AppHost.describe(waiting).contains(FINDING));
        // The paused screen's request was cancelled, so it is still waiting.
        assertTrue(AppHost.describe(paused.get()).contains(FINDING));
        // Back on the screen, it asks again and gets the fix.
        paused.resume();
        // No new setLocation follows, so the paused screen must get its reading from what the
        // location manager already holds.
        AppHost.waitUntil(() -> !AppHost.describe(paused.get()).contains(FINDING));
    }

    @Test
    public void singleFixTimesOutOnceOrComesFromTheLastFix() throws Exception {
        // With these arguments no reading arrives before the request gives up, and the listener
        // receives null.
        LocationUtility utility = new LocationUtility(context, new Criteria(), 50, 60000, 0);
        assertTrue(utility.getSingleLocation(context, listener));
        AppHost.waitUntil(() -> !fixes.isEmpty());
        AppHost.setLocation(45.52, -122.68);
        // The reading set after the timeout is not delivered, because the finished request no
        // longer listens.
        assertEquals(Collections.singletonList(null), fixes);

        // A recent last fix is given at once.
        assertTrue(utility.getSingleLocation(context, listener));
        // The second request answers at once, with no waitUntil, using the reading that was just
        // set.
        assertEquals(45.52, fixes.get(1).getLatitude(), 1e-9);
    }

    @Test
    public void pollingAndPassivePollingUntilCancelled() throws Exception {
        // With these arguments polling keeps delivering each new reading until it is cancelled.
        LocationUtility utility = new LocationUtility(context, new Criteria(), 20000, 0, 0);
        assertTrue(utility.startLocationPolling(context, listener));
        AppHost.setLocation(45.52, -122.68);
        AppHost.setLocation(44.06, -121.31);
        // setLocation sends through every provider, yet two calls give exactly two entries, so
        // polling listens on one provider.
        assertEquals(2, fixes.size());
        assertEquals(44.06, fixes.get(1).getLatitude(), 1e-9);
        utility.cancelLocationRequests(listener);

        fixes.clear();
        assertTrue(utility.startPassivePolling(listener));
        AppHost.setLocation(45.52, -122.68);
        // anyMatch is used because the passive request may receive readings from more than one
        // provider.
        assertTrue(fixes.stream().anyMatch(fix -> LocationManager.PASSIVE_PROVIDER.equals(fix.getProvider())));
        utility.cancelLocationRequests(listener);
        fixes.clear();
        AppHost.setLocation(44.06, -121.31);
        // After the cancel, a new location reaches the listener from no provider.
        assertTrue(fixes.isEmpty());
    }

    @Test
    public void servicesEnabledCheckAndNoProvider() {
        ShadowLocationManager manager = Shadows.shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        LocationUtility utility = new LocationUtility(context);
        // With GPS and passive off, no provider remains enabled, so both the check and the request
        // fail.
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Robolectric, unlike a device, offers the passive provider as the best one.
        manager.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        assertFalse(LocationUtility.areLocationServicesEnabled(context));
        assertFalse(utility.getSingleLocation(context, listener));

        // Enabling the network provider alone is enough for areLocationServicesEnabled.
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(LocationUtility.areLocationServicesEnabled(context));
        Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The network provider is not used without a network.
        assertFalse(utility.getSingleLocation(context, listener));
    }
}
