/*
 * Settings screen for push notifications: a global on/off toggle, a sound toggle, the daily time,
 * the weekdays, and a count of resorts with alarms. onResume loads each value from the shared
 * preferences file or the database and enables or disables controls for connectivity. Only then
 * does it attach the toggle listeners, which onPause detaches again. The time and day dialogs
 * report back through DialogListener, and the resorts section opens
 * NotificationResortsAlarmActivity. Switching notifications saves the preference and asks
 * RemoteNotificationManager to restore or delete the server-side resort notifications, keeping the
 * toggle disabled until that call answers.
 */
package com.valrivio.snowreport;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valrivio.snowreport.database.DatabaseHelper;
import com.valrivio.snowreport.fragment.NoNetworkDialogFragment;
import com.valrivio.snowreport.model.Resort;
import com.valrivio.snowreport.omniture.TrackPageViewEvent;
import com.valrivio.snowreport.server.RemoteNotificationManager;
import com.valrivio.snowreport.ui.DialogListener;
import com.valrivio.snowreport.ui.NotificationsDaysPickerDialogFragment;
import com.valrivio.snowreport.ui.NotificationsTimePickerDialog;
import com.lanvenix.http.HttpUtil;
import com.lanvenix.uberutils.persistence.SharedPreferencesUtil;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotificationsActivity extends BaseActivity implements DialogListener {
	public static final String LOGTAG = "NotificationsActivity";

	private static final String LOG_TAG = "NotificationsActivity";

    private static final String TIME_PICKER_DIALOG_TAG = "timePickerDialogTag";
	private static final String DAYS_PICKER_DIALOG_TAG = "daysPickerDialogTag";

	/**
	 * Time shown when no hour or minute has been saved, i.e. 10:00 am.
	 */
	private static final int DEFAULT_TIME_HOUR = 10;
	private static final int DEFAULT_TIME_MINUTE = 0;

	/**
	 * Hour (0 to 23) and minute last shown, handed to the time picker as its starting value; both
	 * stay 0 until onResume has run setDisplayTimeValue.
	 */
	private int timePickerHour;
	private int timePickerMinute;

	/**
	 * One flag per weekday, indexed like the preference keys and the day name array. It is
	 * refreshed from preferences on resume and after the day dialog, and passed to that dialog.
	 */
	private boolean[] daysCheckBoxStates = new boolean[7];

	Views mViews;
	/**
	 * Formats times as 12-hour text with a US am/pm marker that is later lowercased, so 14:05
	 * shows as 2:05 pm.
	 */
	private static final DateFormat TIME_VALUE_FORMATTER =
		new SimpleDateFormat("h:mm a", Locale.US);

	/**
	 * Views looked up once by id. Built in onCreate after super.onCreate; every other method
	 * reaches the views through mViews, so none may run before that.
	 */
	class Views {
		final CompoundButton toggleNotificationsButton;
		final CompoundButton toggleSoundButton;
		final TextView timeValueView;
		final TextView dayValueView;
		final TextView resortsValueView;
		final View notificationTimeSectionView;
		final View notificationDaysSectionView;
		final View notificationResortsSectionView;

		public Views() {
			toggleNotificationsButton = (CompoundButton) findViewById(R.id.toggleNotifications);
			toggleSoundButton = (CompoundButton) findViewById(R.id.toggleNotificationsSound);
			timeValueView = (TextView) findViewById(R.id.notificationsTimeValue);
			dayValueView = (TextView) findViewById(R.id.notificationsDaysValue);
			resortsValueView = (TextView) findViewById(R.id.notificationsResortsValue);
			notificationTimeSectionView = findViewById(R.id.notificationsTimeSection);
			notificationDaysSectionView = findViewById(R.id.notificationsDaysSection);
			notificationResortsSectionView = findViewById(R.id.notificationsResortsSection);
		}
	} // end class

    /**
     * Creates an intent that starts this activity.
     * @param context
     * @return
     */
    public static Intent startActivityIntent(Context context) {
    	Intent notificationsIntent = new Intent(context, NotificationsActivity.class);
    	return notificationsIntent;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.notifications_activity;
	}

	@Override
	protected String getScreenName() {
		return getString(R.string.screen_name_settings);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The call is static, so debug logging is turned on for the support fragment manager
		// across the whole process.
		FragmentManager.enableDebugLogging(true);
		mViews = new Views();
		wireUpViewSections();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Toggle states are set before the listeners below are attached, so loading the saved
		// values does not run the listeners or call the server.
		setGlobalNotificationToggleButtonStates();
		setNotificationTimeViewState();
		setNotificationDaysViewState();
		setNotificationResortsViewState();
		checkForConnectivity();

		mViews.toggleNotificationsButton.setOnCheckedChangeListener(notificationToggleListener);
		mViews.toggleSoundButton.setOnCheckedChangeListener(soundToggleListener);

		DatabaseHelper databaseHelper = DatabaseHelper.getSingleton(this);
		List<Resort> resortList = databaseHelper.fetchFavoriteResorts();

		// Evaluated after the connectivity check, so with no favorites the resorts section stays
		// disabled even when online, and offline it stays disabled.
		boolean hasFavoriteResorts = (resortList.size() > 0);
		mViews.notificationResortsSectionView.setEnabled(hasFavoriteResorts && mViews.notificationResortsSectionView.isEnabled());

		// Omniture
		new TrackPageViewEvent("settings").trackEvent(getApplication());
	}

    @Override
    protected void onPause() {
        // Detaching the listeners keeps programmatic setChecked calls, such as those in the next
        // onResume, from being taken as user changes.
        mViews.toggleNotificationsButton.setOnCheckedChangeListener(null);
        mViews.toggleSoundButton.setOnCheckedChangeListener(null);
        super.onPause();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;

		switch (item.getItemId()) {

		// The action bar home button simply closes this screen.
		case android.R.id.home:
			finish();
			retVal = true;
			break;

		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}

		return retVal;
	}

	/**
	 * Online, every control is enabled except the sound toggle, which follows the notifications
	 * toggle. Offline, a no-network dialog is shown and the toggles and sections are disabled. The
	 * value text views are made non-clickable, and of those only the time value is also disabled.
	 */
	private void checkForConnectivity() {
        if (HttpUtil.isConnected(this)) {
            mViews.toggleNotificationsButton.setEnabled(true);
            mViews.toggleSoundButton.setEnabled(mViews.toggleNotificationsButton.isChecked());
            mViews.timeValueView.setEnabled(true);
            mViews.dayValueView.setEnabled(true);
            mViews.resortsValueView.setEnabled(true);
            mViews.notificationTimeSectionView.setEnabled(true);
            mViews.notificationDaysSectionView.setEnabled(true);
            mViews.notificationResortsSectionView.setEnabled(true);
        } else {
            NoNetworkDialogFragment.showDialog(
                getSupportFragmentManager(),
                R.string.notification_dialog_title,
                R.string.notifications_dialog_message);

            mViews.toggleNotificationsButton.setEnabled(false);
            mViews.toggleSoundButton.setEnabled(false);
            mViews.timeValueView.setClickable(false);
            mViews.timeValueView.setEnabled(false);
            mViews.dayValueView.setClickable(false);
            mViews.resortsValueView.setClickable(false);
            mViews.notificationTimeSectionView.setEnabled(false);
            mViews.notificationDaysSectionView.setEnabled(false);
            mViews.notificationResortsSectionView.setEnabled(false);
        }
	} // end checkForConnectivity()

	/*
	 * Get shared preference and set on and off state values for the
	 * global notification toggle button.
	 */
	private void setGlobalNotificationToggleButtonStates() {
		final boolean globalSoundNotificationToggle =
			RemoteNotificationManager.isOverallNotificationSoundOn(this);

		final boolean globalNotificationToggle =
			RemoteNotificationManager.isOverallNotificationOn(this);

		mViews.toggleNotificationsButton.setChecked(globalNotificationToggle);
		mViews.toggleSoundButton.setChecked(globalSoundNotificationToggle);

		// Sound can only be changed while notifications are on, so its toggle's enabled state
		// follows the global setting.
		mViews.toggleSoundButton.setEnabled(globalNotificationToggle);
	} // end setGlobalNotificationToggleButtonStates()

	/**
	 * Reads the saved hour and minute, defaulting to 10:00, and displays them. It also sends a
	 * page view and an analytics event, so each onResume reports one of each.
	 */
	private void setNotificationTimeViewState() {
	    SharedPreferences sharedPreferences = getSharedPreferences("notificationsSharedPreferencsKey", Context.MODE_PRIVATE);
		int hour = sharedPreferences.getInt("notificaitonTimeHour", DEFAULT_TIME_HOUR);
        int minute = sharedPreferences.getInt("notificaitonTimeMinute", DEFAULT_TIME_MINUTE);

		// Wrapping hour and minute in a Date lets setDisplayTimeValue both format it and split it
		// back into fields.
		Date displayTime = NotificationsTimePickerDialog.extractTimeAsDateInstance(hour, minute);
		setDisplayTimeValue(displayTime);

		// Omniture
		new TrackPageViewEvent("settings hours").trackEvent(getApplication());

		// GA
		Tracker tracker = ReiSnowReportApplication.getTracker();
		tracker.send(new HitBuilders.EventBuilder()
			.setCategory(getString(R.string.event_category_settings))
			.setAction(getString(R.string.event_action_view_state_changed))
			.setLabel(getString(R.string.event_label_hours))
			.build());
	}

    /**
     * Reloads the day flags from preferences into the field, shows the checked day names, and
     * sends the same two tracking events as the time section.
     */
    private void setNotificationDaysViewState() {
        daysCheckBoxStates = retrieveNotificationDayBooleans(this);
        final String daysMessage = createDaysMessage(daysCheckBoxStates);
        mViews.dayValueView.setText(daysMessage);

        // Omniture
		new TrackPageViewEvent("settings days").trackEvent(getApplication());

		// GA
		Tracker tracker = ReiSnowReportApplication.getTracker();
		tracker.send(new HitBuilders.EventBuilder()
			.setCategory(getString(R.string.event_category_settings))
			.setAction(getString(R.string.event_action_view_state_changed))
			.setLabel(getString(R.string.event_label_days))
			.build());
    }
    
    /**
     * Returns seven flags, each read from the key at the same index of
     * NOTIFICATION_DAYS_CHECKBOX_PREFERENCE_KEYS and false when unsaved, so with nothing stored no
     * day is selected.
     */
    public static boolean[] retrieveNotificationDayBooleans(Context context) {
        boolean[] notificationDayBooleans = new boolean[7];
        SharedPreferences sharedPrefs = context.getSharedPreferences("notificationsSharedPreferencsKey", Context.MODE_PRIVATE);
        for(int i = 0; i < notificationDayBooleans.length; i++) {
            String dayCheckBoxPreferenceKey = NotificationsDaysPickerDialogFragment.NOTIFICATION_DAYS_CHECKBOX_PREFERENCE_KEYS[i];
            notificationDayBooleans[i] =
                sharedPrefs.getBoolean(dayCheckBoxPreferenceKey, false);
        }
        return notificationDayBooleans;
    }

	private void setNotificationResortsViewState() {
		DatabaseHelper databaseHelper = DatabaseHelper.getSingleton(this);
		int alarmedResortCount = databaseHelper.fetchAlarmedResortCount(this);
		databaseHelper.close();
		StringBuilder resortsMessageBuilder = new StringBuilder();
		// Plural ending for every count but one: 0 gives "0 resorts", 1 gives "1 resort", 3 gives
		// "3 resorts".
		resortsMessageBuilder.append(alarmedResortCount).append(" resort").append((alarmedResortCount != 1 ? "s" : ""));
		mViews.resortsValueView.setText(resortsMessageBuilder.toString());
	}

	/**
	 * Each section is clickable as a whole; when checkForConnectivity or onResume disables a
	 * section, its listener no longer fires.
	 */
	private void wireUpViewSections() {
		mViews.notificationTimeSectionView.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NotificationsActivity.this.showTimePickerDialog();
					}
				});
		mViews.notificationDaysSectionView.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NotificationsActivity.this.showDaysPickerDialog();						
					}
				});
		mViews.notificationResortsSectionView.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NotificationsActivity.this.showResortsSnowAlarmActivity();
				}
			});
	}

	/**
	 * Stores only the sound preference locally; unlike the notifications toggle it makes no server
	 * call.
	 */
	CompoundButton.OnCheckedChangeListener soundToggleListener =
		new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton toggleButton, boolean isChecked) {
			final SharedPreferences sharedPrefs =
				getSharedPreferences("notificationsSharedPreferencsKey", Context.MODE_PRIVATE);

			final SharedPreferences.Editor editor = sharedPrefs.edit();

			if(isChecked) {
				// Save the global notifications preference value
				editor.putBoolean("globalNotificationSoundToggleKey", true);
			}
			else {
                editor.putBoolean("globalNotificationSoundToggleKey", false);
			}
            SharedPreferencesUtil.apply(editor);
		}
	};

	/**
	 * Saves the new state first, then disables the toggle so it cannot be flipped again until the
	 * server call answers. ViewRemoteResponseListener re-enables it on either outcome, and the
	 * sound toggle follows the new state at once.
	 */
	CompoundButton.OnCheckedChangeListener notificationToggleListener =
		new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton notificationToggleButton, boolean isChecked) {
			mViews.toggleSoundButton.setEnabled(isChecked);
			final SharedPreferences sharedPrefs =
				getSharedPreferences("notificationsSharedPreferencsKey", Context.MODE_PRIVATE);

			final SharedPreferences.Editor editor = sharedPrefs.edit();

			if(isChecked) {
				// Save the global notifications preference value
				editor.putBoolean("globalNotificationToggleKey", true);
			}
			else {
                editor.putBoolean("globalNotificationToggleKey", false);
			}
            SharedPreferencesUtil.apply(editor);
			
			
			notificationToggleButton.setEnabled(false);
			
			RemoteNotificationManager.RemoteResponseListener remoteResponseListener = 
					new ViewRemoteResponseListener(notificationToggleButton);

			if(isChecked) {
				// Restore the user's resort notifications on the server.
				RemoteNotificationManager.restoreAllResortNotifications(NotificationsActivity.this, remoteResponseListener);
			}
			else {
				// Remove the user's resort notifications from the server.
				RemoteNotificationManager.destroyAllResortNotifications(NotificationsActivity.this, remoteResponseListener);
			}
		}
	};

	/**
	 * Re-enables a view when a server call finishes, successful or not. The view is held weakly so
	 * a pending call does not keep a closed screen's views in memory; if the view has been
	 * collected, nothing happens.
	 */
	static class ViewRemoteResponseListener implements RemoteNotificationManager.RemoteResponseListener {
		private final WeakReference<View> mViewRef;
		
		protected ViewRemoteResponseListener(View view) {
			mViewRef = new WeakReference<View>(view);
		}

		@Override
		public void onSuccess() {
			View view = mViewRef.get();
			if(view != null) {
				view.setEnabled(true);
			}
		}
		
		@Override
		public void onError() {
			View view = mViewRef.get();
			if(view != null) {
				view.setEnabled(true);
			}
		}
	}
	
	/**
	 * Opens the time picker at the hour and minute last displayed.
	 */
	void showTimePickerDialog() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        NotificationsTimePickerDialog notificationsTimePickerDialog =
        	NotificationsTimePickerDialog.newInstance();
        Bundle timePickerArguments = new Bundle();
        timePickerArguments.putInt("timePickerHour", timePickerHour);
        timePickerArguments.putInt("timePickerMinute", timePickerMinute);
        notificationsTimePickerDialog.setArguments(timePickerArguments);

        notificationsTimePickerDialog.show(fragmentTransaction, TIME_PICKER_DIALOG_TAG);
    }

	/**
	 * Passes the current day flags to the dialog under "checkboxStates".
	 */
	void showDaysPickerDialog() {
	    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
	    NotificationsDaysPickerDialogFragment notificationsDaysPickerDialog =
        	NotificationsDaysPickerDialogFragment.newInstance();
	    
	    Bundle daysCheckedStatesArgumentBundle = new Bundle();
	    daysCheckedStatesArgumentBundle.putBooleanArray("checkboxStates", daysCheckBoxStates);
	    notificationsDaysPickerDialog.setArguments(daysCheckedStatesArgumentBundle);
	    notificationsDaysPickerDialog.show(fragmentTransaction, DAYS_PICKER_DIALOG_TAG);
	}
	
	void showResortsSnowAlarmActivity() {
		Intent resortsAlarmIntent = new Intent(this, NotificationResortsAlarmActivity.class);
		startActivity(resortsAlarmIntent);
	}

	/**
	 * A time result is only displayed and kept for the next picker. A day result reloads the days
	 * from preferences and then calls updateNotificationTimeOrientedData.
	 */
	@Override
	public void onDialogOk(String dialogTag, Bundle dialogData) {
		if(TIME_PICKER_DIALOG_TAG.equals(dialogTag)) {
			Date timeOnly = (Date) dialogData.getSerializable("time");
			setDisplayTimeValue(timeOnly);
		}
		else if(DAYS_PICKER_DIALOG_TAG.equals(dialogTag)) {
			setNotificationDaysViewState();
			RemoteNotificationManager.updateNotificationTimeOrientedData(NotificationsActivity.this);
		}
	}
	
	/**
	 * Splits the time into 24-hour fields for the next picker and shows it formatted; 21:30 is
	 * stored as 21 and 30 and shown as 9:30 pm.
	 */
	private void setDisplayTimeValue(Date timeOnly) {
		Calendar notificationsDateTime = Calendar.getInstance();
		notificationsDateTime.setTime(timeOnly);

		timePickerHour = notificationsDateTime.get(Calendar.HOUR_OF_DAY);
		timePickerMinute = notificationsDateTime.get(Calendar.MINUTE);

		String formattedTime = TIME_VALUE_FORMATTER.format(timeOnly);

		mViews.timeValueView.setText(formattedTime.toLowerCase(Locale.US));
	}

	@Override
	public void onDialogCancel(String tag) {
		
	}
	
	/**
	 * Joins the names of checked days with ", " in array order, using the same index in
	 * R.array.notication_days. Flags true at 0 and 2 give weekdayNames[0] + ", " +
	 * weekdayNames[2]; no flags give an empty string.
	 */
	private String createDaysMessage(boolean[] daysChecked) {
		StringBuilder daysMessageBuilder = new StringBuilder();
		boolean dayAdded = false;
		String[] weekdayNames = getResources().getStringArray(R.array.notication_days);
				
		for(int i = 0; i < daysChecked.length; i++) {
			if(daysChecked[i]) {
				if(dayAdded) {
					daysMessageBuilder.append(", ");
				}
				daysMessageBuilder.append(weekdayNames[i]);
				dayAdded = true;
			}
		}
		return daysMessageBuilder.toString();
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.notifications_title);
	}
}
