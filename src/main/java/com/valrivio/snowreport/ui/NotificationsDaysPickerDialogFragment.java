/*
 * Shows a dialog with seven day checkboxes and stores each day's on/off state in a private
 * SharedPreferences file as soon as a box changes. Day index i maps to the preference key made
 * from the base key plus i, and the same index selects the checkbox view and label, so index 0 is
 * Friday and index 6 is Thursday. On creation the states come from the fragment arguments or,
 * after a restore, from the saved bundle; onResume then pushes them into the checkboxes. The
 * owning activity must implement DialogListener, and it is told through onDialogOk from both the
 * Done button and onPause. A static helper switches all days on once, the first time it runs with
 * every day off.
 */
package com.valrivio.snowreport.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valrivio.snowreport.NotificationsActivity;
import com.valrivio.snowreport.R;
import com.valrivio.snowreport.utils.ObjectUtils;
import com.lanvenix.uberutils.persistence.SharedPreferencesUtil;

/**
 * Displays a dialog to allow a user to select notification days.
 * Persists to SharedPreferences whenever a day's checkbox changes.
 */
public class NotificationsDaysPickerDialogFragment extends DialogFragment implements DialogInterface.OnClickListener  {
   
   
   public static final String CHECK_BOX_STATES_TAG = "checkboxStates";
   private static final String NOTIFICATION_DAYS_CHECKBOX_PREFERENCE_BASE_KEY = "notificationDaysCheckboxKey";
   /**
    * Sentinel preference field.  Tells whether the notification
    * days have ever been initialized.
    */
   private static final String NOTIFICATION_DAYS_INITIALIZED_KEY = "notificationDaysInitializedOnKey";
   /**
    * Built in the static block below as base key plus index, for example index 3 gives the base
    * key followed by "3".
    */
   public static final String[] NOTIFICATION_DAYS_CHECKBOX_PREFERENCE_KEYS = new String[7];
   
   /** Enough for one week */
   public static final int DAYS_IN_WEEK = 7;
   
   static {
      for (int i = 0; i < NOTIFICATION_DAYS_CHECKBOX_PREFERENCE_KEYS.length; i++) {
         NOTIFICATION_DAYS_CHECKBOX_PREFERENCE_KEYS[i] = 
                  NOTIFICATION_DAYS_CHECKBOX_PREFERENCE_BASE_KEY + i;
      }
   }
   
   /** For the dialog UI */
   private static int [] dayCheckboxSectionResourceIds;
   static {
      // Order matters: entry i here, label i below and preference key i all describe the same day.
      dayCheckboxSectionResourceIds = new int [] {
         R.id.fridayCheckboxView,
         R.id.saturdayCheckboxView,
         R.id.sundayCheckboxView,
         R.id.mondayCheckboxView,
         R.id.tuesdayCheckboxView,
         R.id.wednesdayCheckboxView,
         R.id.thursdayCheckboxView,
      };
   }
   
   private static String [] dayCheckboxLabels;
   static {
      dayCheckboxLabels = new String [] {
         "Friday",
         "Saturday",
         "Sunday",
         "Monday",
         "Tuesday",
         "Wednesday",
         "Thursday",
      };
   }

   /** Checked state of each day's checkbox. */
   boolean [] checkboxStates = new boolean [DAYS_IN_WEEK];

   private CheckBox [] dayCheckBoxes = new CheckBox[DAYS_IN_WEEK];

   /** 
    * Performs the one-time only operation of turning on all
    * notification days if they were never initialized and
    * none of them is turned on.
    */
   public static void ensureAllDaysAreActivatedForNotificationOneTimeOnlyOnInstallation(Context context) {
      // The initialized flag is written in every case, so the all-days-on default can only happen
      // on the first call. A later call leaves the days as the user set them, even if all are off.
      SharedPreferences sharedPreferences = context.getSharedPreferences("notificationsSharedPreferencsKey", Context.MODE_PRIVATE);
      SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
      if (isNotificationDaysNeverInitialized(sharedPreferences) &&
               isAllNotificationDaysTurnedOff(context)) {
         for (int i = 0; i < NOTIFICATION_DAYS_CHECKBOX_PREFERENCE_KEYS.length; i++) {
            String dayCheckBoxPreferenceKey = NOTIFICATION_DAYS_CHECKBOX_PREFERENCE_KEYS[i];
            preferencesEditor.putBoolean(dayCheckBoxPreferenceKey, true);
         }
      }
      //Mark down the fact that it's been initialized (whether activated or not)
      preferencesEditor.putBoolean(NOTIFICATION_DAYS_INITIALIZED_KEY, true);
      SharedPreferencesUtil.apply(preferencesEditor);
   }

   private static boolean isNotificationDaysNeverInitialized(SharedPreferences sharedPreferences) {
      return !sharedPreferences.getBoolean(NOTIFICATION_DAYS_INITIALIZED_KEY, false);
   }

   private static boolean isAllNotificationDaysTurnedOff(Context context) {
      // The day values come from NotificationsActivity rather than from this file's preference
      // reads.
      boolean [] notificationDayBooleans = NotificationsActivity.retrieveNotificationDayBooleans(context);
      for (boolean shouldNotifyOnAGivenDay : notificationDayBooleans) {
         if (shouldNotifyOnAGivenDay == true) {
            return false;
         }
      }
      return true;
   }

   public static NotificationsDaysPickerDialogFragment newInstance() {
      NotificationsDaysPickerDialogFragment notificationsDaysPickerDialog = new NotificationsDaysPickerDialogFragment();
      return notificationsDaysPickerDialog;

   }

   @Override
   public void onAttach(Activity activityOwningThisDialog) {
      // Runs before super.onAttach. tryNotifyOnDialogOk later casts the activity to
      // DialogListener.
      ObjectUtils.assertRequiredType(activityOwningThisDialog, DialogListener.class);
      super.onAttach(activityOwningThisDialog);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setCancelable(true);
      setStyle(DialogFragment.STYLE_NO_TITLE, 0);
   }

   /**
    * Wraps the day checkboxes in an AlertDialog with a single
    * positive button, which this fragment handles in onClick(...).
    */
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      LayoutInflater inflater = LayoutInflater.from(getActivity());
      // The view has no parent container here because AlertDialog.Builder.setView attaches it.
      View view = createView(inflater, null, savedInstanceState);
      Dialog alertDialog = new AlertDialog.Builder(getActivity())
                                       .setView(view)
                                       .setTitle(R.string.notifications_days_dialog_title)
                                       .setIcon(0)
                                       .setPositiveButton(R.string.dialog_done, this)
                                       .create();
      return alertDialog;

   }

   private View createView(LayoutInflater inflater, 
                                 ViewGroup container, 
                                 Bundle savedInstanceState) {
      View dialogView = inflater.inflate(R.layout.notification_days_picker_dialog, container, false);
      for (int i = 0; i < dayCheckboxSectionResourceIds.length; i++) {
         //Get checkbox containing layout
         View checkBoxSectionView = dialogView.findViewById(dayCheckboxSectionResourceIds[i]);
         //dress it up appropriately
         TextView dayLabel = (TextView) checkBoxSectionView.findViewById(R.id.dayCheckBoxLabel);
         dayLabel.setText(dayCheckboxLabels[i]);

         //Setup events for a checkbox
         dayCheckBoxes[i] = (CheckBox) checkBoxSectionView.findViewById(R.id.dayCheckBox);
         // The Integer tag carries the day index, so one listener body can serve all seven boxes
         // and pick the matching state slot and preference key.
         dayCheckBoxes[i].setTag(Integer.valueOf(i));
         dayCheckBoxes[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               int viewDaysCheckBoxIndex = (Integer) buttonView.getTag();
               // Each change is written to preferences at once, not on Done, so closing the dialog
               // in any way keeps the choices.
               checkboxStates[viewDaysCheckBoxIndex] = isChecked;
               String dayCheckBoxPreferenceKey = NOTIFICATION_DAYS_CHECKBOX_PREFERENCE_KEYS[viewDaysCheckBoxIndex];
               SharedPreferences sharedPreferences = 
                        getActivity().getSharedPreferences("notificationsSharedPreferencsKey", Context.MODE_PRIVATE);
               SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
               preferencesEditor.putBoolean(dayCheckBoxPreferenceKey, 
                                            isChecked);
               SharedPreferencesUtil.apply(preferencesEditor);
            }
         });
      }

      //See if the caller told us to pre-select some days.
      checkboxStates = getArguments().getBooleanArray(CHECK_BOX_STATES_TAG);
      // Saved state overrides the arguments. If the saved bundle lacks the array, every day starts
      // unchecked.
      if (savedInstanceState != null) {
         //Restore from when the dialog was most recently paused.
         checkboxStates = savedInstanceState.getBooleanArray(CHECK_BOX_STATES_TAG);
         if (checkboxStates == null) {
            checkboxStates = new boolean[DAYS_IN_WEEK];
         }
      }
      return dialogView;
   }

   @Override
   public void onResume() {
      super.onResume();
      for (int i = 0; i  < dayCheckBoxes.length; i++) {
         // The listeners are already attached, so any box whose state changes here also writes
         // that day's value to preferences.
         dayCheckBoxes[i].setChecked(checkboxStates[i]);
      }

   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      tryNotifyOnDialogOk();

   }

   @Override
   public void onPause() {
      //Notify the owning activity even when the dialog goes
      //away without the button being clicked.
      tryNotifyOnDialogOk();
      super.onPause();
   }

   private void tryNotifyOnDialogOk() {
      DialogListener owningActivity = (DialogListener) getActivity();
      owningActivity.onDialogOk(this.getTag(), null);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      //Serialize the state of the checkboxes so we can restore it
      //after orientation changes.
      outState.putBooleanArray(CHECK_BOX_STATES_TAG, checkboxStates);

      super.onSaveInstanceState(outState);
   }

}
