package com.valrivio.snowreport.utils;

import android.net.Uri;

import com.valrivio.snowreport.R;
import com.valrivio.snowreport.ReiSnowReportApplication;
import com.valrivio.snowreport.model.Resort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds the URLs of the resort API, the notification server and Twitter from the base URLs in
 * the string resources resort_api_base_url, notification_server_base_url and twitter_api_base_url.
 * It uses the application context, so it works only after Application.onCreate.
 */
public final class ReiUrlFactory
{
    /** At most this many resort ids go into one bulk details URL. */
    private static final int MAX_RESORTS_PER_BULK_URL = 10;

    private ReiUrlFactory()
    {
        // do nothing
    }

    /**
     * @return {resort API}/resorts/{id}.json, the full report of one resort
     */
    public static String getResortDetailUrl(int resortId)
    {
        return getBaseUrl(R.string.resort_api_base_url) + "/resorts/" + resortId + ".json";
    }

    /**
     * @return {resort API}/resorts/{id}/summary.json, the summary of one resort
     */
    public static String getResortSummaryUrl(int resortId)
    {
        return getBaseUrl(R.string.resort_api_base_url) + "/resorts/" + resortId + "/summary.json";
    }

    /**
     * Splits the resorts into groups of at most MAX_RESORTS_PER_BULK_URL, one URL per group:
     * {resort API}/resorts.json?ids=1,2,3. No resorts gives an empty array.
     */
    public static String[] getBulkResortDetailUrl(Collection<Resort> resorts)
    {
        String bulkUrl = getBaseUrl(R.string.resort_api_base_url) + "/resorts.json?ids=";
        List<String> urls = new ArrayList<String>();
        StringBuilder ids = new StringBuilder();
        int count = 0;
        for (Resort resort : resorts)
        {
            if (count > 0)
            {
                ids.append(',');
            }
            ids.append(resort.getId());
            count++;
            if (count == MAX_RESORTS_PER_BULK_URL)
            {
                urls.add(bulkUrl + ids);
                ids.setLength(0);
                count = 0;
            }
        }
        if (count > 0)
        {
            urls.add(bulkUrl + ids);
        }
        return urls.toArray(new String[urls.size()]);
    }

    /**
     * @return {resort API}/resorts/nearby.json?latitude=..&longitude=..&radius=.. (radius in miles)
     */
    public static String getNearByResortsUrl(float latitude, float longitude, int radius)
    {
        return getBaseUrl(R.string.resort_api_base_url) + "/resorts/nearby.json?latitude=" + latitude
                + "&longitude=" + longitude + "&radius=" + radius;
    }

    /**
     * @return {notification server}/users.json, where a new user is created
     */
    public static String getNotificationAuthenticationUrl()
    {
        return getBaseUrl(R.string.notification_server_base_url) + "/users.json";
    }

    /**
     * @return {notification server}/users/{id}.json?authentication_token={token}, where the user
     *         is updated
     */
    public static String getUserPostNotificationUrl(String userId, String authToken)
    {
        return getBaseUrl(R.string.notification_server_base_url) + "/users/" + Uri.encode(userId)
                + ".json?authentication_token=" + Uri.encode(authToken);
    }

    /**
     * @return {Twitter API}/oauth2/token, the app-only bearer token endpoint
     */
    public static String getTwitterBearerTokenRequestUrl()
    {
        return getBaseUrl(R.string.twitter_api_base_url) + "/oauth2/token";
    }

    /**
     * @return {Twitter API}/1.1/statuses/user_timeline.json?screen_name={name}; it carries a query
     *         string, so callers may append more parameters with "&"
     */
    public static String getResortTweetsUrl(String screenName)
    {
        return getBaseUrl(R.string.twitter_api_base_url) + "/1.1/statuses/user_timeline.json?screen_name="
                + Uri.encode(screenName);
    }

    private static String getBaseUrl(int baseUrlResId)
    {
        return ReiSnowReportApplication.getAppContext().getString(baseUrlResId);
    }
}
