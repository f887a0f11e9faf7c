/*
 * Turns incoming push messages into one status bar notification about new snowfall. onMessage
 * reads a text title and a JSON snow payload whose keys are resort ids and whose values are snow
 * depths, and turns each key into a ResortNotification. For one resort it shows a depth title in
 * inches or centimetres with the resort name from the database; for several it shows the message
 * text alone. Tapping the notification opens the favorite resorts list. onRegistered passes each
 * new registration id to RemoteNotificationManager.
 */
package com.valrivio.snowreport;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.google.android.gcm.GCMBaseIntentService;
import com.valrivio.snowreport.database.DatabaseHelper;
import com.valrivio.snowreport.server.RemoteNotificationManager;
import com.valrivio.snowreport.utils.MeasurementUtil;
import com.lanvenix.uberutils.UberLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String LOG_TAG = GCMIntentService.class.getSimpleName();
	private static final String EXTRA_TEXT = "text";
	private static final String EXTRA_SNOW = "snow";

	/**
	 * The sender id is read through the application's static context because a service has no base
	 * context attached while its constructor runs.
	 */
	public GCMIntentService() {
		super(ReiSnowReportApplication.getAppContext().getString(R.string.GCM_sender_id));
	}

	@Override
	protected void onError(Context context, String errorId) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// Only messages carrying at least one of the two extras are handled; anything else is
		// logged and dropped. Either extra may still be null below.
		if(extras.containsKey(EXTRA_TEXT) || extras.containsKey(EXTRA_SNOW)) {
			String notifictionTitle = intent.getStringExtra(EXTRA_TEXT);
			String snow = intent.getStringExtra(EXTRA_SNOW);
			UberLog.d(LOG_TAG, "Snow json = %s", snow);
			JSONObject snowJson = null;
			try {
				// A missing or malformed snow payload leaves snowJson null, so no notification is
				// posted; a malformed one is logged and reported.
				if (snow != null) {
					snowJson = new JSONObject(snow);
				}
			} catch (JSONException e) {
				UberLog.w(LOG_TAG, e.getMessage(), e);
				Crittercism.logHandledException(e);
			}
			
			if(snowJson != null) {
				
				List<ResortNotification> resortNotifications = getResortNotificationInfo(snowJson);
				if(resortNotifications.size() == 0) {
					UberLog.e(LOG_TAG, "No resort information returned in the notification");
				}
				else {

					// One resort gives a depth title with the resort name as body; more than one
					// uses the server text as title and an empty body.
					boolean multipleResort = (resortNotifications.size() > 1);
					String title = multipleResort ? notifictionTitle : getSingleResortTitle(resortNotifications.get(0));
					String contentText = multipleResort ? "" : getSingleResortName(resortNotifications.get(0));
					// If the name lookup returns null, the single-resort case falls back to the
					// server text title with an empty body.
					if(contentText == null) {
						title = notifictionTitle;
						contentText = "";
					}
					
					Intent favoriteResortListIntent = FavoriteResortsActivity.getIntentStartMe(this);
					// FLAG_CANCEL_CURRENT replaces any earlier matching pending intent, so a tap
					// uses this freshly built intent.
					PendingIntent contentIntent = PendingIntent.getActivity(
						this, 
						0, // request code is not used here
						favoriteResortListIntent,  
						PendingIntent.FLAG_CANCEL_CURRENT
						);
					
					Notification notification =  new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.notification)
					.setTicker(title)
					.setContentTitle(title)
					.setContentIntent(contentIntent)
					.setContentText(contentText)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText)) // this will show long notifications in Jelly Bean and above devices
					.build(); 
		
					// Sound and vibration are added only when the user's overall sound setting is
					// on; otherwise the notification is silent.
					if(RemoteNotificationManager.isOverallNotificationSoundOn(context)) {
						notification.defaults |= Notification.DEFAULT_SOUND;
					    notification.defaults |= Notification.DEFAULT_VIBRATE;
					}
					// Auto-cancel removes the notification once it is tapped.
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
					
					NotificationManager notificationManager = 
							(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
					// Send the notification to the NotificationManager
					notificationManager.notify(
						1, // We are only using one notification at a time right now, but we could have multiple
						notification
						);
				}
			}
		}
		else {
			Log.d(LOG_TAG, "GCMIntentService ignoring broadcast");
		}
	}

	/**
	 * In a metric locale inches are converted to centimetres and truncated, e.g. 5 inches gives
	 * 12.7 and so 12 cm; otherwise the inch mark is the unit.
	 */
	private String getSingleResortTitle(ResortNotification resortNotification) {
		boolean isMetric = MeasurementUtil.isMetricWorld(this);
		String snowfallDepthUnits;
		int snowfallDepth = resortNotification.snowDepthInches;
		if(isMetric) {
			snowfallDepth = (int) (snowfallDepth * 2.54);
			snowfallDepthUnits = "cm";
		}
		else {
			snowfallDepthUnits = "\"";
		}
		String singleResortTitle = 
				getString(R.string.resort_notification_title, snowfallDepth, snowfallDepthUnits);
		return singleResortTitle;
	}

	/**
	 * The resort id must be a decimal integer string, since Integer.valueOf throws
	 * NumberFormatException otherwise.
	 */
	private String getSingleResortName(ResortNotification resortNotification) {
		DatabaseHelper databaseHelper = DatabaseHelper.getSingleton(this);
		return databaseHelper.getResortName(Integer.valueOf(resortNotification.resortId));
	}

	/**
	 * Each top-level key becomes one entry, in the order names() returns them; {"12":4,"30":7}
	 * gives two entries. optInt yields 0 for a value that is not a number.
	 */
	private static List<ResortNotification> getResortNotificationInfo(JSONObject snowJson) {
		JSONArray jsonNames = snowJson.names();
		List<ResortNotification> resortNotifications = new ArrayList<ResortNotification>();
		
		// names() is null for an empty object
		if(jsonNames != null) {
			for(int resortsIndex = 0; resortsIndex < jsonNames.length(); resortsIndex++) {
				String resortId = jsonNames.optString(resortsIndex);
				int snowDepth = snowJson.optInt(resortId);
				
				resortNotifications.add(new ResortNotification(resortId, snowDepth));
			}
		}
		return resortNotifications;
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		UberLog.d("GCMBaseIntentService", "sendRegistrationId: %s", registrationId);
		// Devices not yet registered with the notification server authenticate; registered ones
		// only send the new id. The confirmation time is saved in both cases.
		if(!RemoteNotificationManager.isDeviceRegisteredToNotificationServer(context)) {
			RemoteNotificationManager.authenticateToRemoteNotificationService(context);
		}
		else {
			RemoteNotificationManager.updateNotificationGoogleRegistrationId(context, registrationId);
		}
		RemoteNotificationManager.saveGoogleRegistrationIdConfirmationTime(context);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		
	}
	
	private static void logExtras(Intent intent) {
		List<String> ignoredKeysList = Arrays.asList("collapse_key", "from");
		Bundle extras = intent.getExtras();
        for (String key : extras.keySet())  {
            if (!ignoredKeysList.contains(key)) {
            	UberLog.i(LOG_TAG, "Push Notification Extra: [" + key + " : " + extras.get(key) + "]" );
            }
        }
	}

	/**
	 * One resort id and its reported snow depth in inches, as parsed from the payload.
	 */
	private static class ResortNotification {
		protected final String resortId;
		protected final int snowDepthInches;

		protected ResortNotification(String resortId, int snowDepthInches) {
			this.resortId = resortId;
			this.snowDepthInches = snowDepthInches;
		}
	}
	
}
