/*
 * Sets the splash screen photo and places a logo over it, choosing one of four fixed layouts from
 * an index. getSplashImageConfig maps the index to a SplashImageConfig holding the photo, the logo
 * drawable, the logo's gravity and its margins, and applyConfiguration sets both images and
 * replaces the logo's layout params with ones built from that config.
 */
package com.valrivio.snowreport.manager;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;

import com.valrivio.snowreport.R;

/**
 * Manages the splash screen photo, and the position of the logo to overlay
 */
public final class SplashBackgroundImageManager {
    
    /**
     * Number of cases handled in getSplashImageConfig; the index is reduced modulo this value.
     */
    private static final int IMAGE_COUNT = 4;
    
    private SplashBackgroundImageManager() {}
    
    public static void applyConfiguration(ImageView background,
            ImageView logo, int index) {
        
        SplashImageConfig config = getSplashImageConfig(index);
        
        background.setImageResource(config.photoResId);
        
        logo.setImageResource(config.logoResId);
        
        // The logo must sit in a FrameLayout, since FrameLayout.LayoutParams are set on it.
        LayoutParams params = config.createParams(logo.getContext());
        logo.setLayoutParams(params);
    }
    
    private static SplashImageConfig getSplashImageConfig(int index) {
        
        SplashImageConfig config;
        // A negative index gives a negative remainder, for example -1 % 4 is -1, which falls to
        // default and so to the same layout as case 0.
        switch (index % IMAGE_COUNT) {
            default:
            case 0:
                config = new SplashImageConfig(
                        R.drawable.resort_bg_03__parrish_031913_1466,              
                        R.drawable.splash_logo_black,
                        Gravity.RIGHT | Gravity.BOTTOM,
                        0, 0,
                        20, 40
                        );
                break;
                
            case 1:
                config = new SplashImageConfig(
                        R.drawable.splash_1__rinckenberger_031914_1398,              
                        R.drawable.splash_logo_white,
                        Gravity.RIGHT | Gravity.BOTTOM,
                        0, 0,
                        10, 30
                        );
                break;
            case 2:
                config = new SplashImageConfig(
                        R.drawable.splash_2__parrish_031913_1265,
                        R.drawable.splash_logo_black,
                        Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
                        0, 0,
                        0, 70
                        );
                break;
            case 3:
                config = new SplashImageConfig(
                        R.drawable.splash_3__parrish_030712_1232,
                        R.drawable.splash_logo_black,
                        Gravity.CENTER_HORIZONTAL | Gravity.TOP,
                        0, 30,
                        0, 0
                        );
                break;
        }
        
        return config;        
    }
    
    /**
     * Immutable description of one splash layout; margins are held in density-independent units
     * until createParams converts them.
     */
    private static class SplashImageConfig {
        
        public final int photoResId;
        public final int logoResId;
        public final int logoGravity;
        public final int logoMarginLeft;
        public final int logoMarginTop;
        public final int logoMarginRight;
        public final int logoMarginBottom;
        
        public SplashImageConfig(int photoResId,
                int logoResId,
                int logoGravity,
                int logoMarginLeft, int logoMarginTop,
                int logoMarginRight, int logoMarginBottom) {
            
            this.photoResId = photoResId;
            this.logoResId = logoResId;
            this.logoGravity = logoGravity;
            this.logoMarginLeft = logoMarginLeft;
            this.logoMarginTop = logoMarginTop;
            this.logoMarginRight = logoMarginRight;
            this.logoMarginBottom = logoMarginBottom;

        }
        
        /**
         * Each margin is scaled by display density and truncated to whole pixels: at density 1.5 a
         * 30 margin becomes 45 pixels, and at density 1.33 a 10 margin becomes 13.
         */
        public LayoutParams createParams(Context context) {
            float scale = context.getResources().getDisplayMetrics().density;
            // The logo wraps its content, and gravity places it within the parent frame.
            LayoutParams params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    logoGravity);
            
            params.leftMargin = (int) (logoMarginLeft * scale);
            params.topMargin = (int) (logoMarginTop * scale);
            params.rightMargin = (int) (logoMarginRight * scale);
            params.bottomMargin = (int) (logoMarginBottom * scale);
            
            return params;
        }
    }
}
