/*
 * Runs the geocoding and elevation lookup tasks against the local server. setUp points the tasks
 * at that server through the lanvenix.location.host system property, and tearDown clears it so
 * later tests see the default host. Each task is started with execute() and awaited with get(),
 * and failures come back inside the result object as an exception instead of being thrown.
 */
package com.lanvenix.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valrivio.snowreport.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 29: the lookups, answered by the replacement server's geocoder through lanvenix.location.host.
 */
@RunWith(RobolectricTestRunner.class)
public class LookupTasksTest {

    @Before
    public void setUp() throws Exception {
        AppHost.ensureServer();
        // A system property holds for the whole JVM, hence the clearing in tearDown.
        System.setProperty("lanvenix.location.host", "http://localhost:" + AppHost.SERVER_PORT);
    }

    @After
    public void tearDown() {
        System.clearProperty("lanvenix.location.host");
    }

    @Test
    public void addressToLatLong() throws Exception {
        // get() blocks until the background lookup finishes.
        LocationResult found = new LookupLatLongTask().execute("Whistler, BC").get();
        assertNull(found.getException());
        assertEquals(50.1163, found.getLocation().getLatitude(), 1e-6);
        assertEquals(-122.9574, found.getLocation().getLongitude(), 1e-6);

        LocationResult unknown = new LookupLatLongTask().execute("Atlantis").get();
        // When the server finds no match, the result holds a GoogleAPIException with ZERO_RESULTS.
        assertEquals(GoogleAPIErrorCode.ZERO_RESULTS, ((GoogleAPIException) unknown.getException()).getErrorCode());

        // An address made only of whitespace counts as empty, so the task returns an
        // IllegalArgumentException without a lookup.
        LocationResult blank = new LookupLatLongTask().execute(" ").get();
        assertTrue(blank.getException() instanceof IllegalArgumentException);
        assertEquals("Address is null or empty", blank.getException().getMessage());
    }

    @Test
    public void latLongToAddressAndElevation() throws Exception {
        AddressResult address = new LookupAddressTask(45.52, -122.68).execute().get();
        assertEquals("Portland, OR, USA", address.getAddress().getAddressLine(0));
        assertEquals(1105.0, new LookupElevationTask(44.06, -121.31).execute().get().getElevation(), 1e-9);

        // The coordinates 0, 0 give no address, and the failure is reported as ZERO_RESULTS.
        AddressResult nowhere = new LookupAddressTask(0, 0).execute().get();
        assertEquals(GoogleAPIErrorCode.ZERO_RESULTS, ((GoogleAPIException) nowhere.getException()).getErrorCode());
        // A latitude of 91 lies outside the valid range of -90 to 90, so INVALID_LATITUDE is
        // expected.
        ElevationResult invalid = new LookupElevationTask(91, 0).execute().get();
        assertEquals(GoogleAPIErrorCode.INVALID_LATITUDE, ((GoogleAPIException) invalid.getException()).getErrorCode());
    }
}
