package com.valrivio.snowreport.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

/**
 * Job 6's forecast row: a day forecast dated five days from today may be left out; one whose date
 * is "Today" has no parsed date and is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherForecastTest {

    @Test
    public void onlyAForecastDatedFiveDaysAheadIsTheFifthDay() throws Exception {
        assertTrue(forecast(LocalDate.now().plusDays(5).toString()).checkForDay());
        assertFalse(forecast("Today").checkForDay());
    }

    private static WeatherForecast forecast(String localDate) throws Exception {
        return new WeatherForecast(new JSONObject().put("local_date", localDate));
    }
}
