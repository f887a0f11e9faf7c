package com.lanvenix.http.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The process-wide memory cache of bitmaps, keyed by URL and measured in bytes.
 */
public final class BitmapCache {
    /** Share of the application's memory class given to bitmaps. */
    private static final int MEMORY_CLASS_DIVISOR = 8;

    private static LruCache<String, Bitmap> cache;

    private BitmapCache() {
    }

    /**
     * Creates the cache with an eighth of the device's memory class (in megabytes) as its size.
     * Any earlier cache and its bitmaps are dropped.
     */
    public static synchronized void setCacheSizeBasedMemoryClass(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int maxBytes = activityManager.getMemoryClass() * 1024 * 1024 / MEMORY_CLASS_DIVISOR;
        cache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    /**
     * Returns the cache, or null before {@link #setCacheSizeBasedMemoryClass(Context)}.
     */
    public static synchronized LruCache<String, Bitmap> getCache() {
        return cache;
    }
}
