package com.lanvenix.uberutils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.lanvenix.uberutils.persistence.SharedPreferencesUtil;

import java.util.Calendar;

/**
 * Utility class for "Rate Me" logic. Here are its major concepts:
 *<ul>
 * <li>The user must use your app a certain number of times since the last
 *     prompt was attempted and also a certain number of days and time while
 *     each of those also must exceed a threshold.</li>
 * <li>When the time comes, prompt the user to rate your app. The prompt should
 *     give three options:
 *   <ol><li>Yes, I will rate now.</li>
 *     <li>Sure later.</li>
 *     <li>No thanks.</li>
 *   </ol>
 * </li>
 * <li>A response of 'Yes' should dismiss the prompt and provide a shortcut to
 *     the user's rating review page, permanently preventing the prompt from
 *     re-displaying again.</li>
 * <li>A response of 'Sure later' should resume the countdown by all the
 *     criteria again, but the thresholds that must be exceeded are multiplied.
 *     The user must continue to exceed these criteria to be prompted again.</li>
 * <li>A response of 'No thanks' should dismiss the prompt and prevent it from
 *     re-displaying again.</li>
 *</ul>
 *<p>NOTE: Although it isn't necessary, it is recommended you display the prompt dialog with a call to
 * {@link Activity#showDialog(int)} so that your activity can make lifecycle calls when needed against
 * {@link #hit(Activity, int)}</p>
 *<p>This class utilizes these variables in your resources to control the behavior of the rating
 * process:</p>
 *<ul><li>uberutils_hitsUntilRate (int) - Number of times the activity must be used before prompting
 *        for rating.</li>
 *    <li>uberutils_timeUntilRate (int) - Accrued active time before prompting for rating.</li>
 *    <li>uberutils_daysUntilRate (int) - Number of unique days of use before prompting for rating.</li>
 *    <li>uberutils_startsUntilRate (int) - Number of starts before prompting for rating.</li>
 *    <li>uberutils_rateRemindMultiplier (int) - When dismissing the prompt by clicking "Remind me
 *        later", multiply the thresholds with this value.</li>
 *</ul>
 */
public class UberRateUtil {
	private static final String TAG = "UberRateUtil";
	private static final String HITS = "Hits";
	// Time keeping references
	private static final String START_COUNT = "StartCount";
	private static final String DAY_COUNT = "DayCount";
	private static final String ACCRUED_TIME = "AccruedTime";
	private static final String ACCRUAL_START_TIME = "AccruedStartTime";
	private static final String LAST_DAY = "LastDay";
	private static final String VERSION_CODE = "VersionCode";
	private static final String REMIND_USED = "RemindUsed";
	private static final String DO_NOT_SHOW = "DoNotShowAgain";
	private static final String MARKET_URL = "market://details?id=";
	private static final String PREFS_PREFIX = "Market";

	String appPackage = null;

	/*
	 * Thresholds for prompting the user to rate.
	 */

	private int timeUntilPrompt;
	private int hitsUntilPrompt;
	private int uniqueDaysUntilPrompt;
	private int startsUntilPrompt;
	// Constant value multiplied with all the thresholds
	private int remindMultiplier;

	private SharedPreferences settings;
	private static UberRateUtil instance = null;

	/**
	 * Private constructor for singleton behaviour
	 */
	private UberRateUtil() {
	}

	/**
	 * Private constructor for singleton behaviour
	 */
	private UberRateUtil(Context context) {
		appPackage = context.getPackageName();

		Resources res = context.getResources();
		timeUntilPrompt = res.getInteger(R.integer.uberutils_timeUntilRate);
		hitsUntilPrompt = res.getInteger(R.integer.uberutils_hitsUntilRate);
		uniqueDaysUntilPrompt = res
				.getInteger(R.integer.uberutils_daysUntilRate);
		startsUntilPrompt = res.getInteger(R.integer.uberutils_startsUntilRate);
		remindMultiplier = res
				.getInteger(R.integer.uberutils_rateRemindMultiplier);

		// Preferences live in a per-app file named "Market" plus the package name, so apps sharing
		// this library keep separate counters.
		settings = context.getSharedPreferences(PREFS_PREFIX + appPackage,
				Context.MODE_PRIVATE);

	}

	/**
	 * Singleton initialization. Call in onCreate() method of your application.
	 * 
	 * @param context
	 *            instance of your Activity
	 */
	public static void initialize(Context context) {
		// Only the application context is kept, so the singleton never holds on to the Activity
		// passed in.
		context = context.getApplicationContext();
		instance = new UberRateUtil(context);
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// This runs before the day and start counts. A version change zeroes them, and the
			// current start and day are then counted as the first of the new cycle. It also clears
			// REMIND_USED before the multiplier check below, so thresholds are not multiplied
			// after an upgrade.
			instance.updateVersionCode(pi.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			UberLog.w(TAG, "Package " + context.getPackageName()
					+ " not found on the system");
		}
		instance.updateDayCount();
		instance.updateStartCount();

		// Since we initialize on onCreate, we want to make sure the timer is
		// paused if a paused timer was also backgrounded
		// So we just reset the start time to 0
		if (instance.settings.getBoolean(REMIND_USED, false)) {
			// Thresholds live only in memory and are reloaded from resources, so a remind chosen
			// in an earlier process has to be reapplied here. It is applied once.
			instance.multiplyParameters();
		}
		Editor editor = instance.settings.edit();
		// 0 marks the timer as stopped. Any interval left open by a previous process is dropped
		// rather than counted.
		editor.putLong(ACCRUAL_START_TIME, 0);
		SharedPreferencesUtil.apply(editor);
	}

	/**
	 * Returns the singleton instance used during the hit tracking.
	 * 
	 * @return the initialized instance
	 * @throws IllegalStateException if {@link #initialize(Context)} was not called
	 */
	public static UberRateUtil getInstance() {
		if (instance == null)
			throw new IllegalStateException(
					"Must call UberRateUtil.initialize before obtaining an instance");
		return instance;
	}

	/**
	 * Simple method that combines {@link #startTimer()} and {@link #hit(Activity, int)} since they are normally
	 * done together
	 * @param act Calling activity
	 * @param id Prompt's ID (see {@link Activity#showDialog(int)})
	 */
	public void hitAndStartTimer(Activity act, int id) {
		startTimer();
		hit(act, id);
	}

	/**
	 * Increments the hit counter. Call this every time an 'important hit' is
	 * received. Once the hit count is surpassed, we will prompt the user to
	 * rate.
	 * 
	 * Automatically checks to see if you've exceeded all thresholds for
	 * prompting the user to rate using {@link #showRateDialogIfDue(Activity, int) }
	 * @param act Calling activity
	 * @param dialogId Prompt's ID (see {@link Activity#showDialog(int) }
	 */
	public void hit(Activity act, int dialogId) {
		// Don't show if we're supposed to be quiet
		if (settings.getBoolean(DO_NOT_SHOW, false))
			return;
		// Folds the running interval into the total and restarts it from now, so the time check
		// sees current time. If the timer is stopped, nothing is added.
		updateAccruedTime(System.currentTimeMillis());
		Editor editor = settings.edit();
		int hitCount = settings.getInt(HITS, 0);
		hitCount++;
		editor.putInt(HITS, hitCount);
		SharedPreferencesUtil.apply(editor);

		// Runs after the hit is stored, so this hit counts toward the threshold. Once all
		// thresholds are met, every later hit shows the dialog again until a button sets
		// DO_NOT_SHOW or resets the counters.
		showRateDialogIfDue(act, dialogId);

	}

	/**
	 * Call when an onResume event for your app's Activity is being called, to
	 * start tracking the time the user is active in the app.
	 */
	public void startTimer() {
		Editor editor = settings.edit();
		// 0 means the timer is stopped.
		long startTime = settings.getLong(ACCRUAL_START_TIME, 0);

		// Base the definition to be accrual time based on "on resume" and "on
		// pause"
		if (startTime == 0) {
			editor.putLong(ACCRUAL_START_TIME, System.currentTimeMillis());
		} else {
			updateAccruedTime(System.currentTimeMillis());
		}
		SharedPreferencesUtil.apply(editor);
	}

	/**
	 * Call when an onPause event for your app's Activity is being called, to
	 * stop tracking the time the user is active in the app.
	 */
	public void stopTimer() {
		// Stores 0 as the new start, marking the timer stopped. A second call finds 0 and adds
		// nothing.
		updateAccruedTime(0);
	}

	/**
	 * Figures out if the prompt dialog should be displayed. This is called internally and automatically
	 * whenever {@link #hit(Activity, int)} is called so no additional calls are necessary.
	 * @param act Calling activity
	 * @param dialogId Prompt's ID (see {@link Activity#showDialog(int) }
	 */
	private void showRateDialogIfDue(Activity act, int dialogId) {
		long accruedTime = settings.getLong(ACCRUED_TIME, 0);
		int hitCount = settings.getInt(HITS, 0);
		int startCount = settings.getInt(START_COUNT, 0);
		int uniqueDayCount = settings.getInt(DAY_COUNT, 0);

		UberLog.d(
				TAG,
				"Total Accrued Time = " + accruedTime + " limit = "
						+ timeUntilPrompt + "\n" + "Total Hits = " + hitCount
						+ " limit = " + hitsUntilPrompt + "\n"
						+ "Total Days = " + uniqueDayCount + " limit = "
						+ uniqueDaysUntilPrompt + "\n" + "Total Starts = "
						+ startCount + " limit = " + startsUntilPrompt + "\n");

		// All four thresholds must be met. Accrued time is in milliseconds, so timeUntilRate is
		// read as milliseconds: 300000 means five minutes.
		if (accruedTime >= timeUntilPrompt && hitCount >= hitsUntilPrompt
				&& uniqueDayCount >= uniqueDaysUntilPrompt
				&& startCount >= startsUntilPrompt) {
			act.showDialog(dialogId);
		}
	}

	/**
	 * Adds the accumulated time that this activity has been in an active state.
	 * @param restartAccrualTime 0 to stop the timer, otherwise time to use as start time
	 */
	private void updateAccruedTime(long restartAccrualTime) {
		long startTime = settings.getLong(ACCRUAL_START_TIME, 0);
		if (startTime == 0)
			// pause, ignore
			return;
		// Example: start 1000, now 61000, stored total 5000 gives a new total of 65000.
		long accumulatedTime = System.currentTimeMillis() - startTime;
		long totalTime = settings.getLong(ACCRUED_TIME, 0);
		Editor editor = settings.edit();
		editor.putLong(ACCRUED_TIME, totalTime + accumulatedTime);
		// The argument becomes the next start time; 0 leaves the timer stopped.
		editor.putLong(ACCRUAL_START_TIME, restartAccrualTime);
		SharedPreferencesUtil.apply(editor);
	}

	/**
	 * Normalizes the current time to 0:00:00 of today, then compares it against
	 * the last recorded day and increments the day count if they are different.
	 */
	void updateDayCount() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);

		// Local midnight of today. Any change from the stored day counts once, so several starts
		// on one day add a single day.
		long today = cal.getTimeInMillis();
		long lastDay = settings.getLong(LAST_DAY, 0);

		// Base the definition to be a day based on midnight
		if (today != lastDay) {
			Editor editor = settings.edit();
			editor.putLong(LAST_DAY, today);
			int dayCount = settings.getInt(DAY_COUNT, 0);
			dayCount++;
			editor.putInt(DAY_COUNT, dayCount);
			SharedPreferencesUtil.apply(editor);
		}
	}

	/**
	 * Increments the start count.
	 */
	void updateStartCount() {
		Editor editor = settings.edit();
		int startCount = settings.getInt(START_COUNT, 0);
		startCount++;
		editor.putInt(START_COUNT, startCount);
		SharedPreferencesUtil.apply(editor);
	}

	private void updateVersionCode(int versionCode) {
		int lastCode = settings.getInt(VERSION_CODE, 0);
		if (lastCode != versionCode) {
			Editor editor = settings.edit();
			editor.putInt(VERSION_CODE, versionCode);
			// Cleared before the reset reads it, so the reset stores false. The reset also clears
			// DO_NOT_SHOW, so users who rated or declined are asked again after an upgrade. The
			// first run, with no stored code, also resets.
			editor.putBoolean(REMIND_USED, false);
			SharedPreferencesUtil.apply(editor);
			resetRateLogic(false);
		}
	}

	/**
	 * Called when user selects "Remind me later" and measurements, e.g.
	 * uberutils_hitsUntilRate et al are multiplied with uberutils_rateRemindMultiplier.
	 * Essentially resets all stored parameters to 0 so the tracking of usage
	 * starts all over again for the rating logic.
	 * @param doMultiply multiply the parameters or not?
	 */
	void resetRateLogic(boolean doMultiply) {

		boolean remindUsed = settings.getBoolean(REMIND_USED, false);
		// The multiplier is applied only on the first remind. Example: 10 hits with multiplier 2
		// becomes 20 and stays 20 after further reminds.
		if(doMultiply && !remindUsed)
			multiplyParameters();

		Editor editor = settings.edit();
		editor.putInt(HITS, 0);
		// The timer is left stopped until the next startTimer call.
		editor.putLong(ACCRUAL_START_TIME, 0);
		editor.putLong(ACCRUED_TIME, 0);
		editor.putInt(START_COUNT, 0);
		editor.putInt(DAY_COUNT, 0);
		editor.putLong(LAST_DAY, 0);
		editor.putBoolean(REMIND_USED, remindUsed || doMultiply);
		editor.putBoolean(DO_NOT_SHOW, false);
		SharedPreferencesUtil.apply(editor);

	}

	private void multiplyParameters() {
		// Only the in-memory thresholds change; stored counters are untouched.
		hitsUntilPrompt *= remindMultiplier;
		uniqueDaysUntilPrompt *= remindMultiplier;
		startsUntilPrompt *= remindMultiplier;
		timeUntilPrompt *= remindMultiplier;
	}

	/**
	 * Shows the rate dialog that lets your user choose between 3 options:
	 * <ul><li>Rate now</li><li>Remind later</li><li>No thanks</li></ul>
	 * 
	 * @param act Dialog's context
	 * @return the unshown dialog
	 */
	public Dialog showRateDialog(final Activity act) {
		final Dialog dialog = new Dialog(act);
		// One editor is shared by the button handlers and applied in each one.
		final Editor editor = settings.edit();

		dialog.setTitle(act.getText(R.string.uberutils_rateDialogTitle));

		// Add the layout
		LayoutInflater inflater = LayoutInflater.from(act);
		View view = inflater.inflate(R.layout.uberutils_rate_dialog, null,
				false);
		dialog.setContentView(view);

		// Add the clickeroos
		Button rate = (Button) view.findViewById(R.id.rateNow);
		rate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					act.startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(MARKET_URL + appPackage)));
				} catch (ActivityNotFoundException e) {
					// No app-store app handles the link; the choice to rate is still kept.
				}
				// The prompt is suppressed until a version change resets it.
				editor.putBoolean(DO_NOT_SHOW, true);
				SharedPreferencesUtil.apply(editor);
				dialog.dismiss();
			}
		});

		Button remind = (Button) view.findViewById(R.id.remind);
		remind.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The reset must come first: it zeroes LAST_DAY and the counts, so the two updates
				// below count the current day and start as the first of the new cycle.
				resetRateLogic(true);
				updateDayCount();
				updateStartCount();

				dialog.cancel();
			}
		});

		Button noThanks = (Button) view.findViewById(R.id.noThanks);
		noThanks.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				editor.putBoolean(DO_NOT_SHOW, true);
				SharedPreferencesUtil.apply(editor);
				dialog.cancel();
			}
		});

		// The dialog is returned unshown so it can be handed back from Activity.onCreateDialog.
		return dialog;
	}
}
