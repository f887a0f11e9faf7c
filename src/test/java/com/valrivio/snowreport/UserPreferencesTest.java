/*
 * Sets metric units through the settings screen's own list and dialog, then opens the report for
 * resort 1 and checks that metric values replace the imperial ones. Finally it opens the privacy
 * and terms pages from the same list. The settings activity is built with Robolectric directly,
 * while the report and the pages are opened through AppHost.
 */
package com.valrivio.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 17: the settings screen's units of measure reach a report screen, and its privacy and terms
 * rows open their pages.
 */
@RunWith(RobolectricTestRunner.class)
public class UserPreferencesTest {

    @Test
    public void metricReachesTheReportAndPagesOpen() throws Exception {
        AppHost.ensureServer();
        Activity settings = Robolectric.buildActivity(UserPreferences.class).setup().get();
        ListView rows = settings.findViewById(android.R.id.list);
        // Row 0 opens the units dialog, and option 1 in its list picks metric; the row summary
        // must then read metric.
        click(rows, 0);
        AppHost.idle(100);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 1);
        AppHost.idle(100);
        assertTrue(AppHost.describe(settings).contains("Units of measure, metric"));

        // Whistler: base 85 in, wind 10 mph, today 31/18 F.
        Activity report = AppHost.open(ResortDetailActivity.startActivityIntent(settings, 1));
        // Conversions: 85 in × 2.54 = 215.9 cm, shown as 215; 10 mph ≈ 16.1 km/h; 31 °F ≈ -0.6 °C
        // and 18 °F ≈ -7.8 °C, shown as -1 and -8.
        AppHost.waitUntil(() -> AppHost.describe(report).contains("Base"));
        String shown = AppHost.describe(report);
        assertTrue(shown, shown.contains("Base, 215, cm") && shown.contains("16 km/h") && shown.contains("-1° / -8°"));
        // No imperial unit may remain: neither mph nor the inch mark.
        assertFalse(shown, shown.contains("mph") || shown.contains("\""));

        assertPage(rows, 1, "[Privacy Policy]", "http://www.company.example/help/privacy-policy.html");
        assertPage(rows, 2, "[Terms of Use]", "http://www.company.example/help/terms-of-use.html");
    }

    private static void assertPage(ListView rows, int position, String title, String url) throws Exception {
        click(rows, position);
        Activity page = AppHost.next();
        assertTrue(AppHost.describe(page).startsWith(title));
        // The page's WebView must have loaded the row's URL.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.web_content_frag)).getLastLoadedUrl());
    }

    private static void click(ListView list, int position) {
        // The row view is built from the adapter, and the position is also passed as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
