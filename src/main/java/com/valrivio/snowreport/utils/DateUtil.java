package com.valrivio.snowreport.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.valrivio.snowreport.R;
import com.valrivio.snowreport.ReiSnowReportApplication;
import com.lanvenix.uberutils.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil
{
    // The ISO-8601 format used for date time values.
    private static final String ISO_8601_FORMAT_TEMPLATE = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final SimpleDateFormat ISO_8601_FORMAT = new SimpleDateFormat(ISO_8601_FORMAT_TEMPLATE, Locale.US);

    // 24 hours
    private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000;

    /**
     * Changes the calendar in place and leaves its date fields untouched. Both hour fields and
     * AM_PM are cleared, so an afternoon calendar goes to midnight, not noon.
     */
    public static void clearTimeFields(Calendar today)
    {
        today.clear(Calendar.AM_PM);
        today.clear(Calendar.HOUR);
        today.clear(Calendar.HOUR_OF_DAY);
        today.clear(Calendar.MINUTE);
        today.clear(Calendar.SECOND);
        today.clear(Calendar.MILLISECOND);
    }

    /**
     * Shows only the date once the message is more than 86,400,000 ms old, and only the time
     * otherwise. A future date therefore shows the time.
     */
    public static String getMessageDate(Context context, Date messageReceivedDate)
    {
        long now = System.currentTimeMillis();
        long msgReceived = messageReceivedDate.getTime();

        boolean moreThanDayAgo = now - msgReceived > ONE_DAY_MS;
        String messageDate = null;

        if (moreThanDayAgo)
        {
            messageDate = DateFormat.getDateFormat(context).format(messageReceivedDate);
        }
        else
        {
            messageDate = DateFormat.getTimeFormat(context).format(messageReceivedDate);
        }

        return messageDate;
    }

    public static String getTimeAgo(long timestamp)
    {
        return getTimeAgo(timestamp, new Date().getTime());
    }

    /**
     * Formats a timeAgo string (e.g. "5 min ago")
     * @param timestamp - The timestamp (epoch time in millis) to convert
     * @param now - The timestamp (epoch time in millis) "now".
     * @return The formatted timeAgo string.
     */
    public static String getTimeAgo(long timestamp, long now)
    {
        Resources res = ReiSnowReportApplication.getAppContext().getResources();

        String timeAgo;

        // Negative input, such as the -1 from parseIso8601Date, yields null.
        if (timestamp < 0)
        {
            timeAgo = null;
        }
        else
        {
            double minutesAgo = (now - timestamp) / 60000.0;
            double hoursAgo = minutesAgo / 60.0;
            double daysAgo = hoursAgo / 24.0;
            double weeksAgo = daysAgo / 7.0;
            double monthsAgo = daysAgo / 30.0;
            double yearsAgo = daysAgo / 365.260009765625;

            // The first unit below 1 picks the next smaller unit. A future timestamp gives a
            // negative difference and reads as "just now".
            timeAgo =
                    minutesAgo < 1 ? res.getString(R.string.timeago_just_now) :
                    hoursAgo < 1 ? getPlural(res, R.plurals.timeago_min, minutesAgo) :
                    daysAgo < 1 ? getPlural(res, R.plurals.timeago_hr, hoursAgo) :
                    weeksAgo < 1 ? getPlural(res, R.plurals.timeago_day, daysAgo) :
                    monthsAgo < 1 ? getPlural(res, R.plurals.timeago_wk, weeksAgo) :
                    yearsAgo < 1 ? getPlural(res, R.plurals.timeago_mo, monthsAgo) :
                    getPlural(res, R.plurals.timeago_yr, yearsAgo);

        }

        return timeAgo;
    }

    private static String getPlural(Resources res, int pluralResId, double value)
    {
        // Truncates rather than rounds: 90 minutes is 1.5 hours and shows as 1 hour, and 13 days
        // shows as 1 week.
        int intVal = (int) value;
        return res.getQuantityString(pluralResId, intVal, intVal);
    }
    /**
     * Converts an iso8601 data and time timestamp to epoch time in ms.
     * @param iso8601DateTime
     * @return epoch time in ms or -1 if the time cannot be parsed.
     */
    public static long parseIso8601Date(String iso8601DateTime)
    {
        long result = -1;
        if (StringUtils.isNotBlank(iso8601DateTime))
        {
            // Turns a trailing "Z" into an explicit zero offset before parsing. A blank string or
            // an unparseable one returns -1.
            String zuluReplaced = iso8601DateTime.replaceAll("Z", "+00:00");

            try
            {
                result = ISO_8601_FORMAT.parse(zuluReplaced).getTime();
            }
            catch (ParseException e)
            {
                // ignore parse exception
            }
        }
        return result;
    }

}
