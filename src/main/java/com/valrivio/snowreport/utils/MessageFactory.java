package com.valrivio.snowreport.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.valrivio.snowreport.ReiSnowReportApplication;
import com.valrivio.snowreport.model.ResortDetail;
import com.valrivio.snowreport.model.WeatherConditions;

/**
 * Builds the subject and text used to share a resort's conditions.
 */
public final class MessageFactory
{
    private static final String MISSING_VALUE = "--";
    private static final String MISSING_TEMPERATURE = "--\u00B0";

    private MessageFactory()
    {
        // do nothing
    }

    /**
     * @return the share subject, for example "Snow Report - Whistler Blackcomb conditions"
     */
    public static String createResortConditionsMessageSubject(ResortDetail resortDetail)
    {
        return "Snow Report - " + resortDetail.getName() + " conditions";
    }

    /**
     * Builds the share text in the background, in the units chosen in the settings, for example
     * "Whistler Blackcomb: 4\" new snow in 24 hours, 9\" in 48 hours. 85\" base. Light Snow, 28°."
     * A stale report says so instead of giving new snow; a missing base or weather is left out.
     * Subclasses receive the text in onPostExecute.
     */
    public static class CreateShortResortConditionsMessageAsyncTask extends AsyncTask<ResortDetail, Void, String>
    {
        @Override
        protected String doInBackground(ResortDetail... resortDetails)
        {
            return createShortResortConditionsMessage(ReiSnowReportApplication.getAppContext(), resortDetails[0]);
        }
    }

    private static String createShortResortConditionsMessage(Context context, ResortDetail resortDetail)
    {
        StringBuilder builder = new StringBuilder(resortDetail.getName()).append(": ");
        if (resortDetail.isStale())
        {
            builder.append("No recent snow report.");
        }
        else
        {
            // Missing new snow values show as 0, as on the detail screen.
            Integer newSnow24 = resortDetail.getReportedSnowfall24();
            Integer newSnow48 = resortDetail.getReportedSnowfall48();
            builder.append(withUnit(context, MeasurementUtil.formatDisplayUnitOfLength(context, newSnow24 != null ? newSnow24 : 0)))
                    .append(" new snow in 24 hours, ")
                    .append(withUnit(context, MeasurementUtil.formatDisplayUnitOfLength(context, newSnow48 != null ? newSnow48 : 0)))
                    .append(" in 48 hours.");
        }

        String base = MeasurementUtil.formatDisplayUnitOfLength(context, resortDetail.getBaseSnowDepth());
        if (!MISSING_VALUE.equals(base))
        {
            builder.append(' ').append(withUnit(context, base)).append(" base.");
        }

        WeatherConditions conditions = resortDetail.getCurrentWeatherConditions();
        if (conditions != null)
        {
            StringBuilder weather = new StringBuilder();
            if (conditions.getConditionsDescription() != null)
            {
                weather.append(conditions.getConditionsDescription());
            }
            String temperature = conditions.getCurrentDisplayTemp(context);
            if (!MISSING_TEMPERATURE.equals(temperature))
            {
                weather.append(weather.length() > 0 ? ", " : "").append(temperature);
            }
            if (weather.length() > 0)
            {
                builder.append(' ').append(weather).append('.');
            }
        }
        return builder.toString();
    }

    /**
     * Adds "cm" to a metric length; an imperial length already carries its inch mark.
     */
    private static String withUnit(Context context, String displayLength)
    {
        return MeasurementUtil.isMetricWorld(context) ? displayLength + "cm" : displayLength;
    }
}
