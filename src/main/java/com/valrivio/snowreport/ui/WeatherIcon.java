/*
 * Maps weather condition names to pairs of drawable resources, one large and one small, and
 * resolves a free-form name to a constant. getWeatherIcon upper-cases the name and looks up the
 * matching constant. It falls back to UNKNOWN for null or unmatched names, so callers always get
 * an icon to draw.
 */
package com.valrivio.snowreport.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.crittercism.app.Crittercism;
import com.valrivio.snowreport.R;
import com.lanvenix.uberutils.UberLog;

import java.util.Locale;

public enum WeatherIcon
{
    FOG(R.drawable.ic_weather_foggy_lg, R.drawable.ic_weather_foggy_sm),
    FLURRIES(R.drawable.ic_weather_flurries_lg, R.drawable.ic_weather_flurries_sm),
    CLOUDY(R.drawable.ic_weather_cloudy_lg, R.drawable.ic_weather_cloudy_sm),
    RAIN(R.drawable.ic_weather_rainy_lg, R.drawable.ic_weather_rainy_sm),
    /**
     * PARTLY and MOSTLY reuse the cloudy drawables, so they look the same as CLOUDY.
     */
    PARTLY(R.drawable.ic_weather_cloudy_lg, R.drawable.ic_weather_cloudy_sm),
    MOSTLY(R.drawable.ic_weather_cloudy_lg, R.drawable.ic_weather_cloudy_sm),
    THUNDER(R.drawable.ic_weather_lightning_lg, R.drawable.ic_weather_lightning_sm),
    SUN(R.drawable.ic_weather_sunny_lg, R.drawable.ic_weather_sunny_sm),
    SNOW(R.drawable.ic_weather_snowy_lg, R.drawable.ic_weather_snowy_sm),
    UNKNOWN(R.drawable.ic_weather_unknown_lg, R.drawable.ic_weather_unknown_sm),
    SLEET(R.drawable.ic_weather_sleet_lg, R.drawable.ic_weather_sleet_sm),
    HAIL(R.drawable.ic_weather_hail_lg, R.drawable.ic_weather_hail_sm);

    private static final String LOG_TAG = WeatherIcon.class.getSimpleName();

    private int drawableIdLarge;
    private int drawableIdSmall;

    /**
     * The first argument is stored as the large drawable and the second as the small one.
     */
    private WeatherIcon(int resortDrawableId, int carouselDrawableId)
    {
        drawableIdLarge = resortDrawableId;
        drawableIdSmall = carouselDrawableId;
    }

    /**
     * Loads the drawable from resources on every call; nothing is cached here.
     */
    public Drawable getDrawableLarge(Context context)
    {
        return context.getResources().getDrawable(drawableIdLarge);
    }

    public Drawable getDrawableSmall(Context context)
    {
        return context.getResources().getDrawable(drawableIdSmall);
    }

    /**
     * Width of the small icon, converted to whole pixels for the current display density.
     */
    public static int getCarouselWidthDimensionPixelSize(Context context)
    {
        return context.getResources().getDimensionPixelSize(R.dimen.weather_icon_sm_width);
    }

    public static WeatherIcon getWeatherIcon(final String name)
    {
        WeatherIcon icon;
        if (name == null)
        {
            icon = UNKNOWN;
        }
        else
        {
            try
            {
                // Locale.US keeps the case mapping independent of the device language. "sun"
                // becomes SUN, while "partly cloudy" becomes "PARTLY CLOUDY", matches no constant
                // and throws IllegalArgumentException.
                icon = valueOf(name.toUpperCase(Locale.US));
            }
            catch (IllegalArgumentException e)
            {
                UberLog.w(LOG_TAG, e.getMessage(), e);
                Crittercism.logHandledException(e);

                icon = UNKNOWN;
            }
            catch (Exception e)
            {
                UberLog.w(LOG_TAG, e.getMessage(), e);
                Crittercism.logHandledException(e);

                icon = UNKNOWN;
            }
        }

        return icon;
    }

}
