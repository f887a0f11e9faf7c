/*
 * Keeps the app's push-notification settings in step with a remote notification server.
 * Authentication posts the GCM registration id, the weekday flags, the earliest notification time
 * and a time-zone name, and its task stores the returned id, token and validity flag. Every later
 * request builds its URL from that stored id and token, and the validity flag gates
 * authentication, registration-id updates and the GCM sync. Resort conditions are added, updated
 * or destroyed in batches through a NotificationResortConditionsListBuilder, whose resorts get
 * their server ids written back once the server answers. State is shared through two
 * SharedPreferences files: one for the user's toggles and schedule, one for server credentials and
 * the GCM re-registration timestamps.
 */
package com.valrivio.snowreport.server;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.crittercism.app.Crittercism;
import com.google.android.gcm.GCMRegistrar;
import com.valrivio.snowreport.NotificationsActivity;
import com.valrivio.snowreport.R;
import com.valrivio.snowreport.database.CreateDatabaseIntentService;
import com.valrivio.snowreport.database.DatabaseHelper;
import com.valrivio.snowreport.manager.FavoriteResortRegistryManager;
import com.valrivio.snowreport.model.Resort;
import com.valrivio.snowreport.model.converter.NotificationAuthenticationResponseConverter;
import com.valrivio.snowreport.model.converter.NotificationPersistenceResponseConverter;
import com.valrivio.snowreport.utils.ReiUrlFactory;
import com.lanvenix.http.task.HttpPostTask;
import com.lanvenix.http.task.HttpPutTask;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.uberutils.persistence.SharedPreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its own methods are all static; the state they share lives in the two SharedPreferences files
 * rather than in fields.
 */
public class RemoteNotificationManager {
    private static final String LOG_TAG = "RemoteNotificationMgr";

    /**
     * Names the preferences file holding the server id, token, validity flag and the two
     * re-registration timestamps; changing any of these strings makes values already stored on a
     * device unreachable.
     */
    public static final String NOTIFICATION_SERVER_PREFERENCES = "c2dmRegistrationPreferences";
    public static final String NOTIFICATION_SERVER_PREFERENCE_ID_KEY = "c2dmRegistrationPreferenceIdKey";
    public static final String NOTIFICATION_SERVER_PREFERENCE_TOKEN_KEY = "c2dmRegistrationPreferenceTokenKey";
    /**
     * Set from the server's authentication response; while it is false the device counts as
     * unregistered and authenticateToRemoteNotificationService posts again.
     */
    public static final String NOTIFICATION_SERVER_VALIDITY_KEY = "c2dmRegistrationPreferenceValidityKey";

    /**
     * Names the other preferences file, which holds the global toggles and the notification hour
     * and minute; the string is used as a file name, so its spelling must stay as it is.
     */
    public static final String NOTFICATIONS_SHARED_PREFERENCES_KEY = "notificationsSharedPreferencsKey";

    public static final String GLOBAL_NOTIFICATION_TOGGLE_PREFERENCE_KEY = "globalNotificationToggleKey";
    public static final String GLOBAL_NOTIFICATION_SOUND_TOGGLE_PREFERENCE_KEY = "globalNotificationSoundToggleKey";

    // Time at which the once-only GCM reregistration was sent.
    public static final String NOTIFICATION_SERVER_UPGRADE_GOOGLE_REREGISTRATION_SEND_TIME = "notificationServerUpgradeGoogleRegistrationSendTime";

    // Time at which the new registration id was confirmed.
    public static final String NOTIFICATION_SERVER_UPGRADE_GOOGLE_REGISTRATION_CONFIRM_TIME = "notificationServerUpgradeGoogleRegistrationConfirmTime";

    /**
     * Header names and media type used by every task's onPreExecute, so each request both sends
     * and asks for JSON.
     */
    static final String APPLICATION_JSON = "application/json";
    static final String HEADER_CONTENT_TYPE = "Content-type";
    static final String HEADER_ACCEPT = "Accept";

    /**
     * No-op listener for callers with nothing to do on completion; the resort tasks throw
     * IllegalArgumentException on a null listener, so pass this object instead of null.
     */
    public static final RemoteResponseListener NULL_REMOTE_RESPONSE_LISTENER = new RemoteResponseListener()
    {

        @Override
        public void onSuccess()
        {
        }

        @Override
        public void onError()
        {
        }
    };

    /**
     * Field names of the server's user object; every request nests its fields under USER.
     */
    public interface Json
    {
        public static final String USER = "user";
        public static final String TIME_ZONE = "time_zone";
        public static final String NOTIFICATION_USE_SCHEDULE = "notifications_use_schedule";
        public static final String GCM_DEVICE_REGISTRATION_ID = "gcm_device_registration_id";
        public static final String EARLIEST_NOTIFICATION_TIME = "earliest_notification_time";
        /**
         * The order is tied to the boolean array from
         * NotificationsActivity.retrieveNotificationDayBooleans: index 0 is sent as the Friday
         * flag and index 6 as the Thursday flag.
         */
        public static final String DAY_STATE_PROPERTY_NAMES[] = {
                "friday_notifications",
                "saturday_notifications",
                "sunday_notifications",
                "monday_notifications",
                "tuesday_notifications",
                "wednesday_notifications",
                "thursday_notifications",
        };
    }

    /**
     * False when the key has never been written, although authentication writes true first on a
     * fresh install.
     */
    public static boolean isOverallNotificationOn(Context context)
    {
        boolean globalNotificationToggle = context
                .getSharedPreferences(NOTFICATIONS_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
                .getBoolean(GLOBAL_NOTIFICATION_TOGGLE_PREFERENCE_KEY, false);
        return globalNotificationToggle;
    }

    /**
     * Same file as the global toggle; defaults to false, and nothing in this class writes the
     * sound key.
     */
    public static boolean isOverallNotificationSoundOn(Context context)
    {
        boolean globalNotificationSoundToggle = context
                .getSharedPreferences(NOTFICATIONS_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
                .getBoolean(GLOBAL_NOTIFICATION_SOUND_TOGGLE_PREFERENCE_KEY, false);
        return globalNotificationSoundToggle;
    }

    /**
     * Posts a user-creation request only while the stored validity flag is false; once a response
     * marks the device valid, further calls do nothing. The request runs asynchronously and the
     * credentials are saved from the task's background work, so code reading them right after this
     * call still sees the old values.
     */
    public static void authenticateToRemoteNotificationService(Context context)
    {
        if (!isDeviceRegisteredToNotificationServer(context))
        {
            // The global toggle is switched on before the request is built, so a first install
            // starts with notifications enabled; a choice the user has made stays.
            if (!context.getSharedPreferences(NOTFICATIONS_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
                    .contains(GLOBAL_NOTIFICATION_TOGGLE_PREFERENCE_KEY)) {
                installAppWithOverallNotificationsTurnedOn(context);
            }

            final String gcm_registration_value = GCMRegistrar
                    .getRegistrationId(context);
            final boolean[] notificationDaysBooleans = NotificationsActivity
                    .retrieveNotificationDayBooleans(context);
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    RemoteNotificationManager.NOTFICATIONS_SHARED_PREFERENCES_KEY,
                    Context.MODE_PRIVATE);
            // These key strings must match whatever writes them, spelling included; with no stored
            // time the defaults 8 and 0 are sent as "08:00".
            int notificationTimeHour = sharedPreferences.getInt(
                    "notificaitonTimeHour",
                    8);
            int notificationTimeMinute = sharedPreferences.getInt(
                    "notificaitonTimeMinute",
                    0);
            // apply updates the in-memory preferences at once, so a toggle written just above is
            // already visible here and the default true is seldom reached.
            boolean notificationsFlag = sharedPreferences.getBoolean(
                    GLOBAL_NOTIFICATION_TOGGLE_PREFERENCE_KEY, true);
            // Never returns null: on a JSON failure it gives an empty object, so the post below
            // always has a body.
            JSONObject userCreation = buildAuthenticationUserCreationJson(
                    gcm_registration_value, notificationDaysBooleans,
                    notificationTimeHour, notificationTimeMinute,
                    notificationsFlag);
            String notificationAuthenticationUrl = ReiUrlFactory
                    .getNotificationAuthenticationUrl();
            UberLog.d(LOG_TAG, "notificationAuthenticationUrl = "
                    + notificationAuthenticationUrl);

            // The body is handed over as a string, so later changes to userCreation would not
            // reach the request.
            AuthenticateToRemoteNotificationServiceTask jsonPostTask = new AuthenticateToRemoteNotificationServiceTask(
                    context, notificationAuthenticationUrl,
                    userCreation.toString());
            jsonPostTask.execute();
        }
    }

    /**
     * Called only when the toggle key is absent, so it never overrides a choice already saved.
     */
    private static void installAppWithOverallNotificationsTurnedOn(Context context)
    {
        Editor editor = context.getSharedPreferences(NOTFICATIONS_SHARED_PREFERENCES_KEY,
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(GLOBAL_NOTIFICATION_TOGGLE_PREFERENCE_KEY, true);
        SharedPreferencesUtil.apply(editor);
    }

    /**
     * Sends the current weekday flags, earliest time and time-zone name as a PUT. There is no
     * registration check here, so the URL is built from whatever id and token are stored at the
     * moment; nothing is sent when the JSON cannot be built, since the builder then returns null.
     */
    public static void updateNotificationTimeOrientedData(Context context)
    {
        boolean[] booleanNotificationDaysBooleans = NotificationsActivity.retrieveNotificationDayBooleans(context);
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                NOTFICATIONS_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        int notificationTimeHour = sharedPreferences.getInt(
                "notificaitonTimeHour", 8);
        int notificationTimeMinute = sharedPreferences.getInt(
                "notificaitonTimeMinute", 0);

        JSONObject userCreation = buildUpdateNotificationTimeOrientedDataJson(booleanNotificationDaysBooleans,
                notificationTimeHour, notificationTimeMinute);
        if (userCreation != null)
        {
            String notificationPostUrl = getNotificationConditionsPostUrl(context);
            // Persist the changes to the server.
            UpdateNotificationDataTask jsonPutTask = new UpdateNotificationDataTask(context,
                    notificationPostUrl, userCreation);
            jsonPutTask.execute();
        }
    }

    /**
     * Only runs for a device the server has marked valid. The body carries the id passed in as
     * incomingGoogleGCMDeviceRegistrationId; the value read from GCMRegistrar below is used only
     * for the debug log comparison.
     */
    public static void updateNotificationGoogleRegistrationId(Context context,
                                                              String incomingGoogleGCMDeviceRegistrationId)
    {
	if (isDeviceRegisteredToNotificationServer(context))
	{
	    final String gcm_registration_value = GCMRegistrar.getRegistrationId(context);
	    JSONObject userRegistrationIdOnly = buildUpdateNotificationsGoogleRegistrationIdJson(gcm_registration_value,
		incomingGoogleGCMDeviceRegistrationId);
	    // Null means the JSON could not be built; in that case no request is made.
	    if (userRegistrationIdOnly != null)
	    {

		String notificationPostUrl = getNotificationConditionsPostUrl(context);
		// Persist the changes to the server.
		UpdateNotificationDataTask jsonPutTask = new UpdateNotificationDataTask(context, notificationPostUrl,
			userRegistrationIdOnly);
		jsonPutTask.execute();
	    }
	}
    }

    /**
     * When the global toggle is off nothing happens and the listener gets no callback at all, not
     * even onBegin. When it is on, onBegin fires synchronously before the request starts, and
     * onSuccess or onError follows on completion.
     */
    public static void deleteResortNotificationIfNecessary(Context context, Resort resort,
                                                           ConditionalRemoteResponseListener remoteOperationListener)
    {
        if (isOverallNotificationOn(context))
        {
            remoteOperationListener.onBegin();
            deleteResortNotification(context, resort, remoteOperationListener);
        }
    }

    /**
     * Unconditional form: sends the destroy request for one resort whatever the toggle says.
     */
    public static void deleteResortNotification(Context context, Resort resort,
                                                RemoteResponseListener remoteResponseListener)
    {
        NotificationResortConditionsListBuilder resortConditionsListBuilder = new NotificationResortConditionsListBuilder();
        resortConditionsListBuilder.addDestroyResortConditions(resort);
        sendDestroyRemoteNotificationResortConditionsToServer(context, resortConditionsListBuilder,
                remoteResponseListener);
    }

    /**
     * Builds one destroy batch from every resort the database reports as alarmed, so the server is
     * asked to drop them in a single request; an empty list still results in a request. The
     * database fetch runs on the calling thread.
     */
    public static void destroyAllResortNotifications(Context context,
                                                     RemoteResponseListener remoteResponseListener)
    {
        DatabaseHelper databaseHelper = DatabaseHelper.getSingleton(context);

        List<Resort> resorts = databaseHelper.fetchAlarmedResorts(context);
        NotificationResortConditionsListBuilder resortConditionsListBuilder = new NotificationResortConditionsListBuilder();
        for (Resort resort : resorts)
        {
            resortConditionsListBuilder.addDestroyResortConditions(resort);

        }
        sendDestroyRemoteNotificationResortConditionsToServer(context, resortConditionsListBuilder,
                remoteResponseListener);
    }

    /**
     * Counterpart of destroyAllResortNotifications: re-sends every alarmed resort as an
     * add/update, and the task writes the server-assigned ids back onto those resorts when the
     * response arrives.
     */
    public static void restoreAllResortNotifications(Context context,
                                                     RemoteResponseListener remoteResponseListener)
    {
        DatabaseHelper databaseHelper = DatabaseHelper.getSingleton(context);

        List<Resort> resorts = databaseHelper.fetchAlarmedResorts(context);
        NotificationResortConditionsListBuilder resortConditionsListBuilder = new NotificationResortConditionsListBuilder();
        for (Resort resort : resorts)
        {
            resortConditionsListBuilder.addUpdateResortConditions(resort);
        }
        sendUpdateRemoteNotificationResortConditionsToServer(context, resortConditionsListBuilder,
                remoteResponseListener);
    }

    /**
     * Wraps the user fields under USER; the global toggle passed as notificationsFlag is what the
     * server receives as notifications_use_schedule.
     */
    private static JSONObject buildAuthenticationUserCreationJson(String gcm_registration_value,
                                                                  boolean[] notificationDaysBooleans,
                                                                  int notificationTimeHour, int notificationTimeMinute,
                                                                  boolean notificationsFlag)
    {
        JSONObject authenticationJson = new JSONObject();
        try
        {
            JSONObject user = new JSONObject();
            // GCM Registration.
            user.put(Json.GCM_DEVICE_REGISTRATION_ID, gcm_registration_value);

            setAllTimeOrientedAttributes(notificationDaysBooleans, notificationTimeHour, notificationTimeMinute, user);
            user.put(Json.NOTIFICATION_USE_SCHEDULE, notificationsFlag);
            authenticationJson.put(Json.USER, user);

            // toString(2) pretty-prints with an indent of two and can itself throw JSONException,
            // which lands in the catch like a failed put.
            UberLog.d(LOG_TAG, "authenticationJson.toString() = %s", authenticationJson.toString(2));
        }
        catch (JSONException e)
        {
            // Falls back to an empty object rather than null because the caller has no null check.
            authenticationJson = new JSONObject();
            UberLog.w(LOG_TAG, e.getMessage(), e);
            Crittercism.logHandledException(e);
        }
        return authenticationJson;
    }

    /**
     * Builds the same time fields as authentication, but the update carries neither the
     * registration id nor the schedule flag.
     */
    private static JSONObject buildUpdateNotificationTimeOrientedDataJson(
            boolean[] notificationDaysBooleans,
            int notificationTimeHour, int notificationTimeMinute)
    {
        JSONObject timeOrientedJson = new JSONObject();
        try
        {
            JSONObject user = new JSONObject();

            setAllTimeOrientedAttributes(notificationDaysBooleans, notificationTimeHour, notificationTimeMinute, user);
            timeOrientedJson.put(Json.USER, user);

            UberLog.d(LOG_TAG, "timeOrientedJson.toString() = %s", timeOrientedJson.toString(2));
        }
        catch (JSONException e)
        {
            // Null signals failure; updateNotificationTimeOrientedData checks for it and skips the
            // request.
            timeOrientedJson = null;
            UberLog.w(LOG_TAG, e.getMessage(), e);
            Crittercism.logHandledException(e);
        }
        return timeOrientedJson;
    }

    /**
     * The stored id is only compared and logged; only the incoming id goes into the JSON.
     */
    private static JSONObject buildUpdateNotificationsGoogleRegistrationIdJson(String gcm_registration_value,
	    String incommingGoogleGCMDeviceRegistrationId)
    {
	JSONObject authenticationJson = new JSONObject();
	JSONObject user = new JSONObject();
	UberLog.d(LOG_TAG, "incomingRegistrationId == gcm_registration_value = %s",
		TextUtils.equals(incommingGoogleGCMDeviceRegistrationId, gcm_registration_value));
	UberLog.d(LOG_TAG, "incomingRegistrationId = %s", incommingGoogleGCMDeviceRegistrationId);
	UberLog.d(LOG_TAG, "gcm_registration_value = %s", gcm_registration_value);
	try
	{
	    // GCM Registration.
	    user.put(Json.GCM_DEVICE_REGISTRATION_ID, incommingGoogleGCMDeviceRegistrationId);
	    authenticationJson.put(Json.USER, user);
	}
	catch (JSONException e)
	{
	    // Null on failure; the caller then sends nothing.
	    authenticationJson = null;
            UberLog.w(LOG_TAG, e.getMessage(), e);
            Crittercism.logHandledException(e);
	}
	return authenticationJson;
    }

    /**
     * Adds the time zone, the seven day flags and the earliest time to the given object in that
     * order; any JSONException propagates to the calling builder's catch.
     */
    private static void setAllTimeOrientedAttributes(boolean[] notificationDaysBooleans, int notificationTimeHour,
                                                     int notificationTimeMinute, JSONObject user)
            throws JSONException
    {
        // GMT
        user.put(Json.TIME_ZONE, getCurrentTimezone());
        setNotificationDayStates(notificationDaysBooleans, user);
        setNotificationTime(user, notificationTimeHour, notificationTimeMinute);
    }

    private static void setNotificationDayStates(boolean[] notificationDaysBooleans,
                                                 JSONObject userCreation) throws JSONException
    {
        // The loop runs over all seven names, so notificationDaysBooleans must hold at least seven
        // entries; a shorter array throws ArrayIndexOutOfBoundsException, which the JSONException
        // catches in the builders do not handle.
        for (int i = 0; i < Json.DAY_STATE_PROPERTY_NAMES.length; i++)
        {
            userCreation.put(Json.DAY_STATE_PROPERTY_NAMES[i], notificationDaysBooleans[i]);
        }
    }

    private static void setNotificationTime(JSONObject userCreation,
                                            int notificationTimeHour, int notificationTimeMinute) throws JSONException
    {
        // Locale.US keeps ASCII digits, and zero padding turns hour 14 and minute 5 into "14:05"
        // and the defaults into "08:00".
        userCreation.put(Json.EARLIEST_NOTIFICATION_TIME, String.format(Locale.US,
                "%02d:%02d", notificationTimeHour, notificationTimeMinute));
    }

    /**
     * Turns the device's current UTC offset into an Etc/GMT zone name, keeping whole hours only.
     */
    private static String getCurrentTimezone()
    {
        Date currentDate = new Date();
        // The Z pattern gives the offset as sign, hours and minutes, such as -0700; it is taken
        // for the current date, so daylight saving in force right now is included.
        SimpleDateFormat formatter = new SimpleDateFormat("Z", Locale.US);
        String dateTimeZone = formatter.format(currentDate);

        // Etc/GMT zone names carry the inverted sign of the UTC offset.
        int timezoneValue = 4;
        // If parsing fails the value stays 4, giving "Etc/GMT+4".
        try
        {
            // Integer division by 100 drops the minute digits: "-0700" parses to -700, divides to
            // -7 and negates to 7.
            timezoneValue = (0 - (Integer.parseInt(dateTimeZone) / 100));
        }
        catch (NumberFormatException e)
        {
            UberLog.w(LOG_TAG, e.getMessage(), e);
            Crittercism.logHandledException(e);
        }
        // Zero and positive values get an explicit plus sign while negative ones already carry
        // their minus, so 7 becomes "Etc/GMT+7" and -1 becomes "Etc/GMT-1".
        String timeZonePrefix = timezoneValue >= 0 ? "+" : "";
        String timezoneOffset = timeZonePrefix + timezoneValue;
        String timeZoneString = "Etc/GMT" + timezoneOffset;
        return timeZoneString;
    }

    /**
     * Reads the flag the authentication task stores; false before any authentication response has
     * been saved.
     */
    public static boolean isDeviceRegisteredToNotificationServer(Context context)
    {
        boolean validC2DMRegistration = context
                .getSharedPreferences(NOTIFICATION_SERVER_PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(NOTIFICATION_SERVER_VALIDITY_KEY, false);
        return validC2DMRegistration;
    }

    /**
     * Same toggle gate and callback order as deleteResortNotificationIfNecessary, but for an add
     * or update.
     */
    public static void addUpdateResortNotificationIfNecessary(Context context, Resort resort,
                                                              ConditionalRemoteResponseListener remoteResponseListener)
    {
        if (isOverallNotificationOn(context))
        {
            remoteResponseListener.onBegin();
            addUpdateResortNotification(context, resort, remoteResponseListener);

        }
    }

    public static void addUpdateResortNotification(Context context, Resort resort,
                                                   RemoteResponseListener remoteResponseListener)
    {
        NotificationResortConditionsListBuilder resortConditionsListBuilder = new NotificationResortConditionsListBuilder();
        resortConditionsListBuilder.addUpdateResortConditions(resort);
        sendUpdateRemoteNotificationResortConditionsToServer(context, resortConditionsListBuilder,
                remoteResponseListener);
    }

    /**
     * True only when the confirmation time is strictly later than the recorded send time. The
     * defaults make it false in both unfinished states: with no send recorded the send time is
     * Long.MAX_VALUE, which no timestamp exceeds, and with a send but no confirmation the confirm
     * time is 0.
     */
    private static boolean isGoogleReregistrationHappened(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NOTIFICATION_SERVER_PREFERENCES, Context.MODE_PRIVATE);
        long registrationSentToServerTime = sharedPreferences.getLong(NOTIFICATION_SERVER_UPGRADE_GOOGLE_REREGISTRATION_SEND_TIME, Long.MAX_VALUE);
        long registrationFixSentToServerTime = sharedPreferences.getLong(
                NOTIFICATION_SERVER_UPGRADE_GOOGLE_REGISTRATION_CONFIRM_TIME, 0);
        boolean googleReregistrationHappened = registrationFixSentToServerTime > registrationSentToServerTime;
        return googleReregistrationHappened;
    }

    /**
     * Records the time that isGoogleReregistrationHappened compares against the send time; a
     * confirmation saved before any send time exists still leaves that check false.
     */
    public static void saveGoogleRegistrationIdConfirmationTime(Context context)
    {
        Editor editor = context.getSharedPreferences(NOTIFICATION_SERVER_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putLong(NOTIFICATION_SERVER_UPGRADE_GOOGLE_REGISTRATION_CONFIRM_TIME, System.currentTimeMillis());
        SharedPreferencesUtil.apply(editor);
    }

    /**
     * For a registered device, picks one of two steps: after a confirmed re-registration it pushes
     * the current GCM id to the server, otherwise it asks GCM to register again. Unregistered
     * devices are left alone.
     */
    public static void ensureGoogleRegistrationIdIsInSyncWithNotificationServer(Context context)
    {
        if (isDeviceRegisteredToNotificationServer(context))
        {
            if (isGoogleReregistrationHappened(context))
            {
                UberLog.d(LOG_TAG, "Updating registration to server just to be sure.");
                // This is the id placed in the request body;
                // updateNotificationGoogleRegistrationId reads the registrar again only for its
                // log comparison.
                String gcm_registration_value = GCMRegistrar.getRegistrationId(context);
                // Now persist the new registrationId to the server.
                updateNotificationGoogleRegistrationId(context, gcm_registration_value);
            }
            else
            {
                UberLog.d(LOG_TAG, "Reregistering with Google to server just to be sure.");
                reregisterOnceOnlyToGooglePushToAssociateCorrectSenderIdWithRegistrationId(context);
            }
        }
    }

    /**
     * Starts a GCM registration with the sender id from resources and records the send time
     * straight away, before any result arrives.
     */
    private static void reregisterOnceOnlyToGooglePushToAssociateCorrectSenderIdWithRegistrationId(Context context)
    {
        // Only do this once.
        if (!isGoogleReregistrationHappened(context) && isDeviceRegisteredToNotificationServer(context))
        {
            // Re-register with Google to associate the registration id with
            // the configured sender id.
            GCMRegistrar.register(context, context.getString(R.string.GCM_sender_id));
            // Now save the time of when we did this, no matter what, the
            // condition for upgrade is only 1 attempt.
            Editor editor = context.getSharedPreferences(NOTIFICATION_SERVER_PREFERENCES,
                    Context.MODE_PRIVATE).edit();
            // This timestamp is the bound a later confirmation must exceed for
            // isGoogleReregistrationHappened to return true; writing it again moves that bound
            // forward.
            editor.putLong(NOTIFICATION_SERVER_UPGRADE_GOOGLE_REREGISTRATION_SEND_TIME,
                    System.currentTimeMillis());
            SharedPreferencesUtil.apply(editor);
            UberLog.d(LOG_TAG, "Reregistering upon initial upgrade installation with Google for GCM.");
        }
    }

    /**
     * The PUT body comes from the builder's add/update request, and the builder travels with the
     * task so its resorts can receive their server ids afterwards.
     */
    private static void sendUpdateRemoteNotificationResortConditionsToServer(Context context,
                                                                             NotificationResortConditionsListBuilder resortConfitionsListBuilder,
				RemoteResponseListener remoteResponseListener)
    {
        String notificationPostUrl = getNotificationConditionsPostUrl(context);
        RemoteNotificationResortsPersistenceTask remoteNotificationResortsPersistenceTask = new RemoteNotificationResortsPersistenceTask(
                context, notificationPostUrl, resortConfitionsListBuilder, remoteResponseListener);
        remoteNotificationResortsPersistenceTask.execute();
    }

    /**
     * Same shape as the update sender but uses the builder's destroy request; the task later
     * resets each listed resort's server id.
     */
    private static void sendDestroyRemoteNotificationResortConditionsToServer(Context context,
                                                                              NotificationResortConditionsListBuilder resortConfitionsListBuilder,
				RemoteResponseListener remoteResponseListener)
    {
        String notificationPostUrl = getNotificationConditionsPostUrl(context);
        RemoteNotificationDestroyResortsTask remoteNotificationDestroyResortsTask = new RemoteNotificationDestroyResortsTask(
                context, notificationPostUrl, resortConfitionsListBuilder, remoteResponseListener);
        remoteNotificationDestroyResortsTask.execute();
    }

    /**
     * Reads the id and token saved from authentication; before they exist both are empty strings.
     * The URL is built anew for each request, so a fresh authentication is picked up by the next
     * call.
     */
    private static String getNotificationConditionsPostUrl(Context context)
    {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(NOTIFICATION_SERVER_PREFERENCES, Context.MODE_PRIVATE);
        String id = sharedPreferences.getString(
                NOTIFICATION_SERVER_PREFERENCE_ID_KEY, "");
        String token = sharedPreferences.getString(
                NOTIFICATION_SERVER_PREFERENCE_TOKEN_KEY, "");
        String notificationPostUrl = ReiUrlFactory.getUserPostNotificationUrl(
                id, token);
        UberLog.d(LOG_TAG, "notificationPostUrl = " + notificationPostUrl);
        return notificationPostUrl;
    }

    /**
     * Reads the same file, key and default as isOverallNotificationOn and so returns the same
     * value.
     */
    public static boolean isOverallNotificationsOn(Context context)
    {
        boolean globalNotificationToggle = context
                .getSharedPreferences(NOTFICATIONS_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
                .getBoolean(GLOBAL_NOTIFICATION_TOGGLE_PREFERENCE_KEY, false);
        return globalNotificationToggle;
    }

    /**
     * Completion callbacks delivered from the resort tasks' onPostExecute: onSuccess when a
     * response object was produced, onError when it was null.
     */
    public interface RemoteResponseListener
    {
        void onSuccess();

        void onError();
    }

    /**
     * onBegin is called by the IfNecessary methods before a request starts; when the toggle is off
     * none of the three callbacks runs.
     */
    public interface ConditionalRemoteResponseListener extends RemoteResponseListener
    {
        void onBegin();
    }

    /**
     * Posts the user-creation JSON and stores the server's id, token and validity flag; it reports
     * to no listener, so callers learn the outcome only through
     * isDeviceRegisteredToNotificationServer.
     */
    static class AuthenticateToRemoteNotificationServiceTask extends
            HttpPostTask<Void, ServerAuthenticationResponse>
    {
        private final String postJsonBody;

        public AuthenticateToRemoteNotificationServiceTask(Context context,
                                                           String urlString, String postJsonBody)
        {
            super(context, urlString, new NotificationAuthenticationResponseConverter());
            this.postJsonBody = postJsonBody;
        }

        @Override
        protected void onPreExecute()
        {
            getHttpRequest().addHeader(HEADER_CONTENT_TYPE, APPLICATION_JSON);
            getHttpRequest().addHeader(HEADER_ACCEPT, APPLICATION_JSON);
            getHttpRequest().setPostBody(postJsonBody);
            super.onPreExecute();
        }

        /**
         * Credentials are saved only for a non-null response, so a failed post leaves earlier
         * values and the validity flag as they were.
         */
        @Override
        protected ServerAuthenticationResponse doInBackground(Void... params)
        {
            ServerAuthenticationResponse authenticationResponse = super.doInBackground();
            if (authenticationResponse != null)
            {
                UberLog.d(LOG_TAG,
                        "AuthenticateToRemoteNotificationServiceTask -- Good authenticationResponse " +
                                authenticationResponse.toString());
                persistRemoteNotificationAuthentication(authenticationResponse);

            }
            else
            {
                UberLog.e(LOG_TAG,
                        "AuthenticateToRemoteNotificationServiceTask -- authenticationResponse is NULL");
            }

            return authenticationResponse;
        }

        /**
         * The validity flag is written in the same edit as the id and token, so a response with
         * isValid false still replaces the stored id and token while keeping the device
         * unregistered.
         */
        private void persistRemoteNotificationAuthentication(
                ServerAuthenticationResponse authenticationResponse)
        {
            Editor editor = getContext().getSharedPreferences(NOTIFICATION_SERVER_PREFERENCES,
                    Context.MODE_PRIVATE).edit();
            editor.putString(NOTIFICATION_SERVER_PREFERENCE_ID_KEY, authenticationResponse.getId());
            editor.putString(NOTIFICATION_SERVER_PREFERENCE_TOKEN_KEY,
                    authenticationResponse.getToken());
            editor.putBoolean(NOTIFICATION_SERVER_VALIDITY_KEY, authenticationResponse.isValid());
            UberLog.d(LOG_TAG, " authenticationResponse.getId() = "
                    + authenticationResponse.getId());
            UberLog.d(LOG_TAG, " authenticationResponse.isValid() = "
                    + authenticationResponse.isValid());
            SharedPreferencesUtil.apply(editor);
        }

    }

    /**
     * Sends a prebuilt user JSON as a PUT, used both for time-setting updates and for
     * registration-id updates; it only logs the response and notifies no one.
     */
    static class UpdateNotificationDataTask extends
            HttpPutTask<Void, NotificationPersistenceResponse>
    {
        /**
         * The empty object is replaced in the constructor by the argument, so a null argument
         * fails only later, when onPreExecute calls toString on it.
         */
        private JSONObject updateJSONRequest = new JSONObject();

        public UpdateNotificationDataTask(Context context,
                                          String urlString, JSONObject timeOrientedJSONRequest)
        {
            super(context, urlString, new NotificationPersistenceResponseConverter());
            this.updateJSONRequest = timeOrientedJSONRequest;
        }

        @Override
        protected void onPreExecute()
        {
            getHttpRequest().addHeader(HEADER_CONTENT_TYPE, APPLICATION_JSON);
            getHttpRequest().addHeader(HEADER_ACCEPT, APPLICATION_JSON);
            getHttpRequest().setPostBody(updateJSONRequest.toString());
            // Pretty-printing is only for the log; a JSONException from it is logged and the
            // request still goes ahead.
            try
            {
                UberLog.d(LOG_TAG, "SEND UPDATE_NOTIFICATION_DATA - updateJSONRequest.toString() = "
                        + updateJSONRequest.toString(2));
            }
            catch (JSONException e)
            {
                UberLog.w(LOG_TAG, e.getMessage(), e);
                Crittercism.logHandledException(e);
            }
            super.onPreExecute();
        }

        @Override
        protected NotificationPersistenceResponse doInBackground(Void... params)
        {
            NotificationPersistenceResponse notificationPersistenceResponse = super.doInBackground();
            if (notificationPersistenceResponse != null)
            {
                UberLog.d(LOG_TAG,
                        "RETURNED UPDATE_NOTIFICATION_DATA -- UPDATE_NOTIFICATION_DATA() = " +
                                notificationPersistenceResponse.toString());
            }
            else
            {
                UberLog.e(LOG_TAG, "RETURNED UPDATE_NOTIFICATION_DATA -- UPDATE_NOTIFICATION_DATA is NULL");
            }
            return notificationPersistenceResponse;
        }
    }

    /**
     * PUTs the builder's add/update request. In the background it writes each server-assigned
     * conditions id back onto the matching resort and into FavoriteResortRegistryManager, then
     * calls the listener on completion.
     */
    static class RemoteNotificationResortsPersistenceTask extends
            HttpPutTask<Void, NotificationPersistenceResponse>
    {
        private final JSONObject notificationUpdateResortConditions;
	private final RemoteResponseListener remoteResponseListener;
	private final NotificationResortConditionsListBuilder resortConditionsListBuilder;

	public RemoteNotificationResortsPersistenceTask(Context context, String urlString,
		NotificationResortConditionsListBuilder resortConditionsListBuilder,
		RemoteResponseListener remoteResponseListener)
	{
	    super(context, urlString, new NotificationPersistenceResponseConverter());
	    this.resortConditionsListBuilder = resortConditionsListBuilder;
	    // The request JSON is fetched from the builder before the listener check, so a null
	    // listener throws only after that call.
	    notificationUpdateResortConditions = resortConditionsListBuilder
		    .getNotificationResortConditionsListAddUpdateRequest();
	    // Rejecting null here lets onPostExecute call the listener without checks.
	    if (remoteResponseListener == null)
	    {
		throw new IllegalArgumentException(
			"RemoteResponseListener argument cannot be null use the RemoteNotificationManager.NULL_REMOTE_RESPONSE_LISTENER or implement your own.");
	    }
	    this.remoteResponseListener = remoteResponseListener;
	}

        @Override
        protected void onPreExecute()
        {
            getHttpRequest().addHeader(HEADER_CONTENT_TYPE, APPLICATION_JSON);
            getHttpRequest().addHeader(HEADER_ACCEPT, APPLICATION_JSON);
            getHttpRequest().setPostBody(notificationUpdateResortConditions.toString());
            super.onPreExecute();
        }

        @Override
        protected NotificationPersistenceResponse doInBackground(Void... params)
        {
            NotificationPersistenceResponse notificationPersistenceResponse = super.doInBackground();
            if (notificationPersistenceResponse != null)
            {
                UberLog.d(LOG_TAG, "ADDUPDATE -- remoteNotificationPersistenceResponse.toString() = "
                        + notificationPersistenceResponse.toString());

		// After successfully adding, updating (basically the same
		// operation). Now set new server notification ids to the
		// resorts.
		List<NotificationResortConditions> notificationResortConditionsList = notificationPersistenceResponse
			.getNotificationResortConditionsList();
		// Response entries whose resort id is not in the builder's add/update set are skipped, so
		// only resorts this task sent are changed.
		for (NotificationResortConditions notificationResortConditions : notificationResortConditionsList)
		{
		    int resortId = notificationResortConditions.resortId;
		    int notifyConditionsServerId = notificationResortConditions.resortConditionsId;
		    if (resortConditionsListBuilder.isAddUpdateResort(resortId))
		    {
			Resort updateResort = resortConditionsListBuilder.getAddUpdateResort(resortId);
			// The id is set both on the Resort object held by the builder and through
			// FavoriteResortRegistryManager, so callers holding that same Resort see the new id
			// too.
			updateResort.setNotifyConditionsServerId(notifyConditionsServerId);
			FavoriteResortRegistryManager.setNotificationServerId(getContext(), updateResort.getId(),
				notifyConditionsServerId);
		    }
		}
	    }
	    else
            {
                UberLog.e(LOG_TAG, "ADDUPDATE -- remoteNotificationPersistenceResponse is NULL");
            }
            return notificationPersistenceResponse;
        }

        @Override
        protected void onPostExecute(NotificationPersistenceResponse result)
        {
	    // Success means only that a response was produced; the ids written back in doInBackground
	    // are already in place when onSuccess runs.
	    if (result != null)
	    {
		remoteResponseListener.onSuccess();
	    }
	    else
	    {
		remoteResponseListener.onError();
	    }
            super.onPostExecute(result);
        }
    }

    /**
     * PUTs the builder's destroy request and, once a response arrives, marks every listed resort
     * as having no server conditions id in memory, in FavoriteResortRegistryManager and in the
     * database.
     */
    static class RemoteNotificationDestroyResortsTask extends
            HttpPutTask<Void, NotificationPersistenceResponse>
    {
        private JSONObject notificationDestoryResortConditionsJSON = new JSONObject();
	private RemoteResponseListener remoteResponseListener;
        private NotificationResortConditionsListBuilder resortConditionsListBuilder;

	public RemoteNotificationDestroyResortsTask(Context context, String urlString,
		NotificationResortConditionsListBuilder resortConditionsListBuilder,
		RemoteResponseListener remoteResponseListener)
	{
	    super(context, urlString, new NotificationPersistenceResponseConverter());
            this.resortConditionsListBuilder = resortConditionsListBuilder;
	    notificationDestoryResortConditionsJSON = resortConditionsListBuilder
		    .getNotificationResortConditionsListDestroyRequest();
	    if (remoteResponseListener == null)
	    {
		throw new IllegalArgumentException(
			"RemoteResponseListener argument cannot be null use the RemoteNotificationManager.NULL_REMOTE_RESPONSE_LISTENER or implement your own.");
	    }
	    this.remoteResponseListener = remoteResponseListener;
        }

        @Override
        protected void onPreExecute()
        {
            getHttpRequest().addHeader(HEADER_CONTENT_TYPE, APPLICATION_JSON);
            getHttpRequest().addHeader(HEADER_ACCEPT, APPLICATION_JSON);
            getHttpRequest().setPostBody(
                    this.notificationDestoryResortConditionsJSON.toString());
            UberLog.d(LOG_TAG, "SEND DESTROY - notificationDestoryResortConditionsJSON.toString() = "
                    + this.notificationDestoryResortConditionsJSON.toString());
            super.onPreExecute();
        }

        @Override
        protected NotificationPersistenceResponse doInBackground(Void... params)
        {
            NotificationPersistenceResponse notificationPersistenceResponse = super.doInBackground();
            if (notificationPersistenceResponse != null)
            {
                UberLog.d(LOG_TAG, "DESTROYED -- remoteNotificationPersistenceResponse.toString() = "
                        + notificationPersistenceResponse.toString());
                // After successfully destroying, reset each resort's
                // notification server id to -1.
                SparseArray<Resort> destroyResorts = resortConditionsListBuilder.getDestroyResorts();
                // Every resort in the builder's destroy set is reset, not only those the response
                // names, so a non-null response clears them all locally.
                for (int i = 0; i < destroyResorts.size(); i++)
                {
                    Resort destroyResort = destroyResorts.valueAt(i);
                    destroyResort.setNotifyConditionsServerId(Resort.NOTIFY_CONDITIONS_SERVER_ID_NOT_SET);
                    FavoriteResortRegistryManager.setNotificationServerId(getContext(),
                            destroyResort.getId(), Resort.NOTIFY_CONDITIONS_SERVER_ID_NOT_SET);
                    // Also set the destroy in the database as well.
                    Intent intentService = CreateDatabaseIntentService
                            .getIntentSetNotificationServerId(getContext(), destroyResort.getId(), Resort.NOTIFY_CONDITIONS_SERVER_ID_NOT_SET);
                    // The database write goes through CreateDatabaseIntentService, started from
                    // this background work, so it finishes on the service's own thread after this
                    // task returns.
                    getContext().startService(intentService);
                }
            }
            else
            {
                UberLog.e(LOG_TAG, "DESTROYED -- remoteNotificationPersistenceResponse is NULL");
            }
            return notificationPersistenceResponse;
        }

        @Override
        protected void onPostExecute(NotificationPersistenceResponse result)
        {
		// On a null response onError runs and no ids were reset; otherwise onSuccess runs after
		// all resets have been made and the service starts issued.
		if (result != null)
		{
		    remoteResponseListener.onSuccess();
		}
		else
		{
		    remoteResponseListener.onError();
		}
            super.onPostExecute(result);
        }
    }
}
