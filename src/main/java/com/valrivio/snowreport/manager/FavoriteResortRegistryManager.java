/*
 * Keeps the user's favorite resorts and their notification settings in step across three places:
 * the FavoriteResortsRegistry, a database update run by CreateDatabaseIntentService, and, for
 * notifications, RemoteNotificationManager. Each setter updates the registry first and then starts
 * the service intent for the same change. The setup methods query nearby or default resorts
 * through the content provider on an AsyncTask and mark up to MAX_RESORTS_TO_FAVORITE of them as
 * favorites through setFavorite.
 */
package com.valrivio.snowreport.manager;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;

import com.valrivio.snowreport.ReiSnowReportApplication;
import com.valrivio.snowreport.database.CreateDatabaseIntentService;
import com.valrivio.snowreport.database.DatabaseHelper;
import com.valrivio.snowreport.database.FavoriteResortsRegistry;
import com.valrivio.snowreport.database.ResortContentProvider;
import com.valrivio.snowreport.model.Resort;
import com.valrivio.snowreport.server.RemoteNotificationManager;

/**
 * Static helper that manages the user's favorite resorts and their notification settings
 */
public final class FavoriteResortRegistryManager {

    /**
     * Upper bound on how many resorts the setup methods mark as favorites.
     */
    private static int MAX_RESORTS_TO_FAVORITE = 5;
    
    private FavoriteResortRegistryManager() {}

    /**
     * Returns false only when adding is refused by the registry; removing always returns true.
     */
    public static boolean setFavorite(Context context, int resortId, boolean favorite) {
        boolean result = true;
        Intent intentService;
        if (favorite) {
            result = FavoriteResortsRegistry.addFavoriteResortToList(context, resortId);
            // The database service is started only after the registry accepts the resort, so a
            // refused add leaves the database unchanged.
            if (result) {
                intentService = CreateDatabaseIntentService.getIntentMarkFavorite(context, resortId);
                context.startService(intentService);
            }
        }
        else {
            FavoriteResortsRegistry.removeFavoriteResortFromList(resortId);
            intentService = CreateDatabaseIntentService.getIntentUnmarkFavorite(context, resortId);
            context.startService(intentService);
        }

        return result;
    }
    
    public static void setNotificationServerId(Context context, int resortId, int resortConditionsId) {
        FavoriteResortsRegistry.setNotificationServerId(resortId, resortConditionsId);
        Intent intentService = CreateDatabaseIntentService.getIntentSetNotificationServerId(context, resortId, resortConditionsId);
        context.startService(intentService);
    }
    
    public static void setNotificationsEnabled(Context context, Resort resort, boolean enabled,
            RemoteNotificationManager.ConditionalRemoteResponseListener remoteOperationListener) {
        int resortId = resort.getId();
        Intent intentService;
        // Both branches pick a service intent and call the remote manager; the intent is started
        // once, after the branch.
        if (enabled) {
            FavoriteResortsRegistry.setNotificationEnabled(resortId, true);
            intentService = CreateDatabaseIntentService.getIntentNotificationOn(context, resortId);
            RemoteNotificationManager.addUpdateResortNotificationIfNecessary(context, resort, remoteOperationListener);
        }
        else {
            FavoriteResortsRegistry.setNotificationEnabled(resortId, false);
            intentService = CreateDatabaseIntentService.getIntentNotificationOff(context, resortId);
            RemoteNotificationManager.deleteResortNotificationIfNecessary(context, resort, remoteOperationListener);
        }
        context.startService(intentService);
    }
    
    public static void setNotifyConditionSnowDepth(Context context, int resortId, int notifyConditionSnowDepth) {
        FavoriteResortsRegistry.setNotifyConditionSnowDepth(resortId, notifyConditionSnowDepth);
        Intent intentService = CreateDatabaseIntentService.getIntentSetNotificationSnowDepth(context, resortId,
                notifyConditionSnowDepth);
        context.startService(intentService);
    }

    /**
     * Runs the content provider query on an AsyncTask's background thread.
     */
    public static void setupNearbyFavoritesAsync(final Location newLocation) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                setupNearbyFavorites(newLocation);
                return null;
            }
        }.execute();
    }

    public static void setupDefaultFavoritesAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                setupDefaultFavorites();
                return null;
            }
        }.execute();
    }

    /**
     * Package-private and synchronous; it issues the query on the calling thread and uses the
     * application context from ReiSnowReportApplication.
     */
    static void setupNearbyFavorites(Location location) {
        double currentLongitude = location.getLongitude();
        double currentLatitude = location.getLatitude();
        DatabaseHelper.setNearbyCalculationColumns(currentLatitude, currentLongitude);

        String selection = "SELECT *,";
        String[] selectionArgs = new String[] {};
        Context context = ReiSnowReportApplication.getAppContext();
        Cursor cursor = context.getContentResolver().query(ResortContentProvider.NEARBY_URI, null,
                selection, selectionArgs, null);

        // At most five resort ids are taken from the cursor, in cursor order, and each becomes a
        // favorite.
        int[] resortIds = DatabaseHelper.extractResortIds(cursor, MAX_RESORTS_TO_FAVORITE);
        for (int resortId : resortIds) {
            setFavorite(context, resortId, true);
        }
    }

    static void setupDefaultFavorites() {
        Context context = ReiSnowReportApplication.getAppContext();

        Cursor cursor = context.getContentResolver().query(ResortContentProvider.DEFAULT_URI, null, null, null, null);
        int[] resortIds = DatabaseHelper.extractResortIds(cursor, MAX_RESORTS_TO_FAVORITE);
        for (int resortId : resortIds) {
            setFavorite(context, resortId, true);
        }
    }
}
