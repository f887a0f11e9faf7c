package com.valrivio.snowreport.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.valrivio.snowreport.R;
import com.lanvenix.uberutils.StringUtils;

import java.util.Locale;

/**
 * Formats measurements in the units chosen in the settings. Values come from the feed in both
 * units (or in inches for lengths); missing values show as "--", temperatures as "--°".
 */
public final class MeasurementUtil
{
    /** Value of the units-of-measure preference that selects metric units. */
    private static final String METRIC = "metric";
    /** Value of the units-of-measure preference that selects imperial units. */
    private static final String IMPERIAL = "imperial";

    private static final String MISSING_VALUE = "--";
    private static final String DEGREE = "\u00B0";
    private static final String INCH = "\"";
    private static final double CENTIMETERS_PER_INCH = 2.54;

    private MeasurementUtil()
    {
        // do nothing
    }

    /**
     * Reads the units-of-measure setting. When it is unset, the device locale decides: the United
     * States, Liberia and Myanmar use imperial units, every other country metric.
     *
     * @return true for metric units
     */
    public static boolean isMetricWorld(Context context)
    {
        String units = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.units_of_measurement_key), null);
        if (METRIC.equals(units))
        {
            return true;
        }
        if (IMPERIAL.equals(units))
        {
            return false;
        }
        String country = Locale.getDefault().getCountry();
        return !("US".equals(country) || "LR".equals(country) || "MM".equals(country));
    }

    /**
     * Picks the Celsius or Fahrenheit value and appends the degree sign, for example "-2°". A
     * missing value gives "--°".
     */
    public static String formatDisplayTemperature(Context context, String fahrenheit, String celsius)
    {
        String value = isMetricWorld(context) ? celsius : fahrenheit;
        return (isMissing(value) ? MISSING_VALUE : value) + DEGREE;
    }

    /**
     * Picks the km/h or mph value, without its unit (see getSpeedUnitAbbreviation). A missing
     * value gives "--".
     */
    public static String formatDisplaySpeed(Context context, String mph, String kmh)
    {
        String value = isMetricWorld(context) ? kmh : mph;
        return isMissing(value) ? MISSING_VALUE : value;
    }

    /**
     * @return "km/h" for metric units, "mph" otherwise
     */
    public static String getSpeedUnitAbbreviation(Context context)
    {
        return isMetricWorld(context) ? "km/h" : "mph";
    }

    /**
     * Formats a length given in inches. Metric gives whole centimetres without a unit, truncated
     * (7 in gives "17"); the caller adds "cm". Imperial gives the inches with the inch mark, for
     * example "7\"". A missing or non-numeric value gives "--".
     */
    public static String formatDisplayUnitOfLength(Context context, String inches)
    {
        if (isMissing(inches))
        {
            return MISSING_VALUE;
        }
        try
        {
            return formatLength(context, Double.parseDouble(inches.trim()));
        }
        catch (NumberFormatException e)
        {
            return MISSING_VALUE;
        }
    }

    /**
     * Formats a length given in whole inches, as formatDisplayUnitOfLength(Context, String).
     */
    public static String formatDisplayUnitOfLength(Context context, int inches)
    {
        return formatLength(context, inches);
    }

    private static String formatLength(Context context, double inches)
    {
        if (Double.isNaN(inches) || Double.isInfinite(inches))
        {
            return MISSING_VALUE;
        }
        if (isMetricWorld(context))
        {
            return String.valueOf((int) (inches * CENTIMETERS_PER_INCH));
        }
        // Whole inches show without a fraction: "7" rather than "7.0".
        String value = (inches == Math.rint(inches)) ? String.valueOf((long) inches) : String.valueOf(inches);
        return value + INCH;
    }

    private static boolean isMissing(String value)
    {
        return StringUtils.isBlank(value) || MISSING_VALUE.equals(value.trim());
    }
}
