/*
 * Turns WeatherForecast fields into display strings. Day names come from a table built once when
 * the class loads. It maps the English day names and "Today" found in forecasts to the device
 * locale's short weekday names and a localized string. Snowfall and temperatures are handed to
 * MeasurementUtil for formatting.
 */
package com.valrivio.snowreport.ui;

import android.content.Context;

import com.valrivio.snowreport.R;
import com.valrivio.snowreport.ReiSnowReportApplication;
import com.valrivio.snowreport.model.WeatherForecast;
import com.valrivio.snowreport.utils.MeasurementUtil;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/* Common logic used for UI display format (day of week, etc). */
public class WeatherForecastDisplayUtils
{
    /**
     * Capacity for the eight keys put below: seven weekdays plus "Today".
     */
    private static final int WEEKDAY_COUNT = 8;
    private static final Map<String, String> weekDaysMap = new HashMap<String, String>(WEEKDAY_COUNT);
    static
    {
        // Read once at class load, so if the device locale changes later the old names stay until
        // the process restarts. getShortWeekdays is indexed by the Calendar constants (SUNDAY is
        // 1), which is why those constants serve as indices; under a US locale "Monday" maps to
        // "Mon".
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        String[] dayNames = symbols.getShortWeekdays();

        // The static block calls getString on this context, so the application context must be
        // available before this class is first used.
        Context context = ReiSnowReportApplication.getAppContext();

        weekDaysMap.put("Sunday", dayNames[Calendar.SUNDAY]);
        weekDaysMap.put("Monday", dayNames[Calendar.MONDAY]);
        weekDaysMap.put("Tuesday", dayNames[Calendar.TUESDAY]);
        weekDaysMap.put("Wednesday", dayNames[Calendar.WEDNESDAY]);
        weekDaysMap.put("Thursday", dayNames[Calendar.THURSDAY]);
        weekDaysMap.put("Friday", dayNames[Calendar.FRIDAY]);
        weekDaysMap.put("Saturday", dayNames[Calendar.SATURDAY]);

        weekDaysMap.put("Today", context.getString(R.string.forecast_today));
    }

    public static String getDisplayDayOfWeek(WeatherForecast weatherForecast)
    {
        String day = weatherForecast.getDayOfWeek();

        String value = weekDaysMap.get(day);
        // Lookups are exact and case-sensitive, so "monday", an empty day or a null day all miss
        // and display "--".
        if (value == null)
        {
            value = "--";
        }

        return value;
    }

    public static String getDisplaySnowFall(Context context, WeatherForecast weatherForecast)
    {
        String snowFallInches = weatherForecast.getSnowFall();

        //format the snow fall for display
        String displaySnowFall = MeasurementUtil.formatDisplayUnitOfLength(context, snowFallInches);

        return displaySnowFall;
    }

    public static String getDisplayHighTemp(Context context, WeatherForecast weatherForecast)
    {
        String farenheit = weatherForecast.getHighTempFarenheit();
        // Both unit strings are passed through unchanged; this class does no conversion itself.
        String celsius = weatherForecast.getHighTempCelsius();

        //format the temperature for display
        String displayHighTemp = MeasurementUtil.formatDisplayTemperature(context, farenheit, celsius);

        return displayHighTemp;
    }

    public static String getDisplayLowTemp(Context context, WeatherForecast weatherForecast)
    {
        String farenheit = weatherForecast.getLowTempFarenheit();
        String celsius = weatherForecast.getLowTempCelsius();

        //format the temperature for display
        String displayLowTemp = MeasurementUtil.formatDisplayTemperature(context, farenheit, celsius);

        return displayLowTemp;
    }

}
