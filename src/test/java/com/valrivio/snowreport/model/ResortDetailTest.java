package com.valrivio.snowreport.model;

import static org.junit.Assert.assertEquals;

import com.valrivio.snowreport.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 5's list rows: a favourite's summary is fetched from the server once it is due, and only its
 * summary fields are taken over.
 */
@RunWith(RobolectricTestRunner.class)
public class ResortDetailTest {

    @Test
    public void refreshSummaryTakesOverOnlyTheSummaryOnceDue() throws Exception {
        AppHost.ensureServer();
        ResortDetail detail = new ResortDetail(new JSONObject("{\"resort\":{\"id\":1,\"num_lifts\":\"40\"}}"));
        // Five minutes after it was built.
        detail.timeToRefresh = System.currentTimeMillis() - 1;
        detail.refreshSummary(RuntimeEnvironment.getApplication());
        AppHost.waitUntil(() -> "85".equals(detail.getBaseSnowDepth()));
        assertEquals(Integer.valueOf(4), detail.getReportedSnowfall24());
        assertEquals(Integer.valueOf(9), detail.getReportedSnowfall48());
        assertEquals("Light Snow", detail.getCurrentWeatherConditions().getConditionsDescription());
        assertEquals("40", detail.getTotalLifts());
        assertEquals("--", detail.getOpenLifts());
    }
}
