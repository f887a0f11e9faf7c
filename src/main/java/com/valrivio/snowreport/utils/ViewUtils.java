package com.valrivio.snowreport.utils;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * View helpers across platform levels.
 */
public final class ViewUtils
{
    private ViewUtils()
    {
        // do nothing
    }

    /**
     * Sets the view's background with the call its platform level offers.
     */
    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable background)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            view.setBackground(background);
        }
        else
        {
            view.setBackgroundDrawable(background);
        }
    }
}
