/*
 * Runs resort database work queued as intents on the IntentService worker thread: loading the
 * bundled resort list, turning a resort's condition notifications on or off, storing its
 * snow-depth threshold and server id, marking or unmarking favorites, and syncing push tags.
 * Callers build intents with the static factory methods, which pair each action with the extras
 * onHandleIntent reads. After every action except the tag sync, onHandleIntent notifies observers
 * of ResortContentProvider.CONTENT_URI and queues a tag sync, so the push tags follow the
 * favorites stored through DatabaseHelper. The helper is obtained in onCreate and closed in
 * onDestroy.
 */
package com.valrivio.snowreport.database;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.crittercism.app.Crittercism;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valrivio.snowreport.R;
import com.valrivio.snowreport.ReiSnowReportApplication;
import com.valrivio.snowreport.model.Resort;
import com.valrivio.snowreport.model.converter.ResortsListConverter;
import com.valrivio.snowreport.omniture.TrackAddResortToFavoritesEvent;
import com.valrivio.snowreport.omniture.TrackRemoveFromFavoritesEvent;
import com.valrivio.snowreport.push.ReiSnowReportPushManager;
import com.valrivio.snowreport.server.RemoteNotificationManager;
import com.lanvenix.http.HttpError;
import com.lanvenix.http.HttpErrorCode;
import com.lanvenix.http.cache.AssetData;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.uberutils.persistence.SharedPreferencesUtil;
import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CreateDatabaseIntentService extends IntentService
{
    /**
     * Used both as the SharedPreferences file name and as the boolean key inside it; set to true
     * only after the asset load succeeds.
     */
    public static final String DATABASE_CREATED_KEY = "database_created";
    private static final String LOG_TAG = "CreateDbIntentSrvc";

    /**
     * Each action string starts with this prefix; for example, the load action is this prefix
     * followed by loadDatabase.
     */
    private static final String ACTION_PREFIX = "com.valrivio.snowreport.CreateDatabaseIntentService.";

    public static final String INTENT_LOAD_DATABASE = ACTION_PREFIX + "loadDatabase";

    public static final String INTENT_ACTION_NOTIFICATION_ON = ACTION_PREFIX + "notificationOn";
    public static final String INTENT_ACTION_NOTIFICATION_OFF = ACTION_PREFIX + "notificationOff";
    public static final String INTENT_ACTION_NOTIFICATION_SNOW_DEPTH = ACTION_PREFIX + "snowDepth";
    public static final String INTENT_ACTION_NOTIFICATION_SERVER_ID = ACTION_PREFIX + "notificationServerId";
    public static final String INTENT_ACTION_MARK_FAVORITE = ACTION_PREFIX + "markFavorite";
    public static final String INTENT_ACTION_UNMARK_FAVORITE = ACTION_PREFIX + "unmarkFavorite";
    public static final String INTENT_ACTION_SYNC_RESORT_TAGS = ACTION_PREFIX + "syncResortTags";

    /**
     * The extra keys are private, so intents carrying them have to come from the factory methods
     * below.
     */
    private static final String INTENT_TAG_RESORT_ID = "resortId";

    private static final String INTENT_TAG_RESORT_NOTIFIY_CONDITION_SNOW_DEPTH = "resort_notify_condition_snow_depth";
    private static final String INTENT_TAG_RESORT_CONDITIONS_ID = "resortConditionsId";

    private static final String CONTENT_TYPE_TEXT = "text";
    private static final String ENCODING_UTF8 = "utf8";

    public static final String RESORT_LIST_INTENT_EXTRA = "resort_list";

	/**
	 * Asset file read by loadAssetResortsIntoDatabase.
	 */
	private static String RESORT_FILE_NAME = "Resort.json";

    /**
     * Set in onCreate and closed in onDestroy; every database branch of onHandleIntent goes
     * through it.
     */
    private DatabaseHelper databaseHelper;

    public CreateDatabaseIntentService()
    {
        // The name passed to IntentService names its worker thread.
        super(CreateDatabaseIntentService.class.getName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        databaseHelper = DatabaseHelper.getSingleton(this);
    }

    @Override
    public void onDestroy()
    {
        this.databaseHelper.close();

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Cleared only by the tag-sync branch; every other action, including one that matches no
        // branch, leads to a content notification and a new sync.
        boolean notifyContentChanged = true;

        String action = intent.getAction();

        if (action.equals(INTENT_LOAD_DATABASE))
        {
            // save default resort info to db
            loadDatabase();

        } else if (INTENT_ACTION_NOTIFICATION_ON.equals(action))
        {

            // A missing extra yields -1; the same default applies to every int extra read in this
            // method.
            int resortId = intent.getIntExtra(INTENT_TAG_RESORT_ID, -1);
            databaseHelper.setNotificationsOn(resortId);

        } else if (INTENT_ACTION_NOTIFICATION_OFF.equals(action))
        {

            int resortId = intent.getIntExtra(INTENT_TAG_RESORT_ID, -1);
            databaseHelper.setNotificationsOff(resortId);

        } else if (INTENT_ACTION_NOTIFICATION_SNOW_DEPTH.equals(action))
        {

            int resortId = intent.getIntExtra(INTENT_TAG_RESORT_ID, -1);
            int snowDepth = intent.getIntExtra(INTENT_TAG_RESORT_NOTIFIY_CONDITION_SNOW_DEPTH, -1);

            // A missing depth extra is passed on as -1 too.
            databaseHelper.setNotificationsSnowDepth(resortId, snowDepth);

        } else if (INTENT_ACTION_NOTIFICATION_SERVER_ID.equals(action))
        {

            int resortId = intent.getIntExtra(INTENT_TAG_RESORT_ID, -1);
            int serverId = intent.getIntExtra(INTENT_TAG_RESORT_CONDITIONS_ID, -1);

            databaseHelper.setNotificationsServerId(resortId, serverId);

        } else if (INTENT_ACTION_MARK_FAVORITE.equals(action))
        {

            int resortId = intent.getIntExtra(INTENT_TAG_RESORT_ID, -1);
            databaseHelper.markAsFavorite(resortId);

            // Read back after marking so the tracking events can use the resort's name.
            Resort resort = databaseHelper.fetchResort(resortId);
            // Recorded twice: once through the TrackAddResortToFavoritesEvent wrapper and once as
            // a Google Analytics event with category, action and the resort name as label.
            new TrackAddResortToFavoritesEvent(resort.getName()).trackEvent(getApplication());

            Tracker appTracker = ReiSnowReportApplication.getTracker();
            appTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.event_category_resort))
                            .setAction(getString(R.string.event_action_add_to_favorites))
                            .setLabel(resort.getName())
                            .build());


        } else if (INTENT_ACTION_UNMARK_FAVORITE.equals(action))
        {

            int resortId = intent.getIntExtra(INTENT_TAG_RESORT_ID, -1);
            // Fetched before unmarking so the notification state and the name come from the stored
            // row.
            Resort resort = databaseHelper.fetchResort(resortId);

            // if the resort's notification is stored on the server, turn it off locally and delete it from the server
            if (resort.isNotifyConditionsPersistedOnServer())
            {
                // Turned off locally first; the remote delete is sent only when the overall
                // notification setting is on, and its response goes to the null listener.
                databaseHelper.setNotificationsOff(resortId);

                if (RemoteNotificationManager.isOverallNotificationOn(this))
                {
                    RemoteNotificationManager.deleteResortNotification(getApplicationContext(), resort,
                                    RemoteNotificationManager.NULL_REMOTE_RESPONSE_LISTENER);
                }
            }

            // Runs whether or not the resort had a notification stored on the server.
            databaseHelper.unmarkAsFavorite(resortId);

            new TrackRemoveFromFavoritesEvent(resort.getName()).trackEvent(getApplication());

            Tracker appTracker = ReiSnowReportApplication.getTracker();
            appTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.event_category_resort))
                            .setAction(getString(R.string.event_action_remove_from_favorites))
                            .setLabel(resort.getName())
                            .build());

        }
        else if (INTENT_ACTION_SYNC_RESORT_TAGS.equals(action))
        {
            List<Resort> favoritedResorts = databaseHelper.fetchFavoriteResorts();

            // A set, so resorts sharing a tag name produce one tag; for example, three favorites
            // with two distinct tag names give two tags.
            Set<String> deviceResortTags = new HashSet<>(favoritedResorts.size());

            for (Resort resort : favoritedResorts)
            {
                deviceResortTags.add(resort.getUrbanAirshipTagName());
            }

            // The same set goes to the app's push manager and is then set on the Urban Airship
            // PushManager as the device's tags, so the tags match the current favorites.
            ReiSnowReportPushManager.addDeviceTags(deviceResortTags);
            PushManager.shared().setTags(deviceResortTags);

            // Without this, the sync branch would notify and queue another sync, which would in
            // turn queue another, without end.
            notifyContentChanged = false;
        }

        // we update our content listener to let them know the db has changed
        if (notifyContentChanged)
        {
            ContentResolver cr = getContentResolver();
            // Observers of the resort content URI are told to reload after any change made above.
            cr.notifyChange(ResortContentProvider.CONTENT_URI, null);

            // Each data change is followed by a sync, so favorites added or removed here are
            // reflected in the push tags.
            startSyncResortTags();
        }

    }

    /**
    * Load the Resorts into the DB from the text file
    */
    private void loadDatabase(){

        try
        {


            // The created flag below is written only if this call returns without throwing.
            loadAssetResortsIntoDatabase(databaseHelper);

            // set that we created the default database
            SharedPreferences.Editor editor = getSharedPreferences(DATABASE_CREATED_KEY, Context.MODE_PRIVATE).edit();
            editor.putBoolean(DATABASE_CREATED_KEY, true);
            SharedPreferencesUtil.apply(editor);

        } catch (Exception e)
        {

            // Any failure while reading, parsing or storing is wrapped as a conversion error for
            // the log and reported to Crittercism as a handled exception; the flag stays unset,
            // and onHandleIntent still notifies observers and queues a tag sync afterwards.
            HttpError httpError = new HttpError(HttpErrorCode.EXCEPTION_WHILE_CONVERTING, e.getMessage(), e);

            UberLog.e(LOG_TAG, httpError.toString() + "\n" + e.toString(), e);

            Crittercism.logHandledException(e);
        }

    }

    /**
     * Load the Resorts into the DB from the asset resorts text file (Resort.json)
     * @param databaseHelper
     * @throws Exception
     */
    private void loadAssetResortsIntoDatabase(DatabaseHelper databaseHelper) throws Exception
    {

        String filenameResortList = RESORT_FILE_NAME;

        List<Resort> initialAssetResorts = loadResortsFromAssetFile(this, filenameResortList);

        // The whole parsed list is handed to DatabaseHelper in a single call.
        databaseHelper.loadDatabase(initialAssetResorts);

        UberLog.i(LOG_TAG, "COMPLETE - Loading filename = " + filenameResortList);

    }

    private static List<Resort> loadResortsFromAssetFile(Context appContext, String filename) throws Exception
    {
        // This empty list is replaced by the converter's result.
        List<Resort> initialAssetResorts = new ArrayList<Resort>();

        UberLog.i(LOG_TAG, "START - Loading filename = " + filename);

        // add all of the resorts from the asset file
        Data assetData = new AssetData(filename, appContext, CONTENT_TYPE_TEXT, ENCODING_UTF8);

        IDataConverter<List<Resort>> dataConverter = new ResortsListConverter();

        initialAssetResorts = dataConverter.convert(assetData);

        return initialAssetResorts;
    }

    /**
     * all the getters for the various actions
     */

    public static Intent getCreateDatabaseIntent(Context appContext)
    {
        // An explicit intent so it is delivered to this service; each factory below follows the
        // same pattern.
        Intent getResortsIntent = new Intent(appContext, CreateDatabaseIntentService.class);
        getResortsIntent.setAction(CreateDatabaseIntentService.INTENT_LOAD_DATABASE);

        return getResortsIntent;
    }

    public static Intent getIntentNotificationOn(Context appContext, int resortId)
    {

        Intent getNotificationSetupIntent = new Intent(appContext, CreateDatabaseIntentService.class);
        getNotificationSetupIntent.setAction(INTENT_ACTION_NOTIFICATION_ON);
        getNotificationSetupIntent.putExtra(INTENT_TAG_RESORT_ID, resortId);

        return getNotificationSetupIntent;
    }

    public static Intent getIntentNotificationOff(Context appContext, int resortId)
    {

        Intent getNotificationOffIntent = new Intent(appContext, CreateDatabaseIntentService.class);
        getNotificationOffIntent.setAction(INTENT_ACTION_NOTIFICATION_OFF);
        getNotificationOffIntent.putExtra(INTENT_TAG_RESORT_ID, resortId);

        return getNotificationOffIntent;
    }

    public static Intent getIntentSetNotificationSnowDepth(Context appContext, int resortId, int snowDepth)
    {

        Intent getSnowDepthIntent = new Intent(appContext, CreateDatabaseIntentService.class);
        getSnowDepthIntent.setAction(INTENT_ACTION_NOTIFICATION_SNOW_DEPTH);
        getSnowDepthIntent.putExtra(INTENT_TAG_RESORT_ID, resortId);
        // The depth threshold travels under its own extra and is read with a -1 default in
        // onHandleIntent.
        getSnowDepthIntent.putExtra(INTENT_TAG_RESORT_NOTIFIY_CONDITION_SNOW_DEPTH, snowDepth);

        return getSnowDepthIntent;
    }

    public static Intent getIntentSetNotificationServerId(Context appContext, int resortId, int serverId)
    {

        Intent getServerIdIntent = new Intent(appContext, CreateDatabaseIntentService.class);
        getServerIdIntent.setAction(INTENT_ACTION_NOTIFICATION_SERVER_ID);
        getServerIdIntent.putExtra(INTENT_TAG_RESORT_ID, resortId);
        // The server id is stored under the resort conditions extra key.
        getServerIdIntent.putExtra(INTENT_TAG_RESORT_CONDITIONS_ID, serverId);

        return getServerIdIntent;
    }

    public static Intent getIntentUnmarkFavorite(Context appContext, int resortId)
    {

        Intent getUnmarkFavoriteIntent = new Intent(appContext, CreateDatabaseIntentService.class);
        getUnmarkFavoriteIntent.setAction(INTENT_ACTION_UNMARK_FAVORITE);
        getUnmarkFavoriteIntent.putExtra(INTENT_TAG_RESORT_ID, resortId);

        return getUnmarkFavoriteIntent;
    }

    public static Intent getIntentMarkFavorite(Context appContext, int resortId)
    {

        Intent getMarkFavoriteIntent = new Intent(appContext, CreateDatabaseIntentService.class);
        getMarkFavoriteIntent.setAction(INTENT_ACTION_MARK_FAVORITE);
        getMarkFavoriteIntent.putExtra(INTENT_TAG_RESORT_ID, resortId);

        return getMarkFavoriteIntent;
    }

    public static void startSyncResortTags()
    {
        // Uses the application context, so it can be called from anywhere, including from this
        // service after each change.
        Context context = ReiSnowReportApplication.getAppContext();
        context.startService(getSyncResortTagsIntent(context));
    }

    public static Intent getSyncResortTagsIntent(Context appContext)
    {
        Intent intent = new Intent(appContext, CreateDatabaseIntentService.class);
        intent.setAction(INTENT_ACTION_SYNC_RESORT_TAGS);
        return intent;
    }

}
