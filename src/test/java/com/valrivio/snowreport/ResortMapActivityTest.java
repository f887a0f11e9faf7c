/*
 * Opens search near Vancouver and switches to the map. It then checks the marker list, the
 * info-window taps, and what the map shows after coming back from the details. The markers are
 * read as text through AppHost.describe. tapInfoWindow finds a marker by its title and treats the
 * view right after it, in the same parent, as its info window. The marker description taken first
 * is compared again after a stop, restart and start, so markers added twice on return would show
 * up as a mismatch.
 */
package com.valrivio.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Job 12: the resorts that search lists, as markers on the map; an info window opens its resort.
 */
@RunWith(RobolectricTestRunner.class)
public class ResortMapActivityTest {

    @Test
    public void markersOfTheListedResortsOpenTheirDetailsFromTheInfoWindow() throws Exception {
        AppHost.ensureServer();
        AppHost.newProcess();
        AppHost.runServices();
        Activity search = AppHost.open(SearchResortsActivity.getIntentStartMe(RuntimeEnvironment.getApplication()));
        // The device is in Vancouver.
        AppHost.setLocation(49.28, -123.12);
        // Search must list resorts before the map opens, since the map receives the resorts that
        // search lists.
        AppHost.waitUntil(() -> AppHost.describe(search).contains("Whistler Blackcomb"));
        Shadows.shadowOf(search).clickMenuItem(R.id.view_as_map_item);
        Activity map = AppHost.next();
        String markers = AppHost.describe(map);
        // The current-location marker comes first, then the resorts nearest to Vancouver, in list
        // order.
        assertTrue(markers, markers.startsWith("[Nearby Resorts] [You are here, Whistler Blackcomb, The Summit"));

        // The current location's info window opens nothing.
        assertNull(tapInfoWindow(map, "You are here"));
        Intent details = tapInfoWindow(map, "Whistler Blackcomb");
        assertEquals(ResortDetailActivity.class.getName(), details.getComponent().getClassName());
        // The default of -1 makes a missing id fail rather than match.
        assertEquals(1, details.getIntExtra(ResortDetailActivity.INTENT_EXTRA_RESORT_ID_INT, -1));

        // Back from the details, the map shows each marker once.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Stop, restart and start reproduce the map's return from the details screen.
        instrumentation.callActivityOnStop(map);
        instrumentation.callActivityOnRestart(map);
        instrumentation.callActivityOnStart(map);
        assertEquals(markers, AppHost.describe(map));
    }

    /** Taps the marker with this title, then its info window; returns the intent that started. */
    private static Intent tapInfoWindow(Activity map, String title) {
        ArrayList<View> found = new ArrayList<>();
        map.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        // The first view with the title is taken. Its next sibling must be hidden until the marker
        // is clicked, and shown after.
        View marker = found.get(0);
        ViewGroup markers = (ViewGroup) marker.getParent();
        View infoWindow = markers.getChildAt(markers.indexOfChild(marker) + 1);
        assertFalse(infoWindow.isShown());
        marker.performClick();
        assertTrue(infoWindow.isShown());
        infoWindow.performClick();
        // Returns null when the tap starts nothing, as for the current-location marker.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
