/*
 * Shows a 12-hour TimePickerDialog for choosing the daily notification time. The start time comes
 * from the hour and minute in the fragment arguments, or from the saved state after a restore.
 * When the user sets a time, onTimeSet sends it to the owning DialogListener as a Date in a Bundle
 * under TIME_TAG, stores the hour and minute in a private SharedPreferences file, and then asks
 * RemoteNotificationManager to update time-based notification data.
 */
package com.valrivio.snowreport.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import com.valrivio.snowreport.server.RemoteNotificationManager;
import com.lanvenix.uberutils.persistence.SharedPreferencesUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * A dialog that lets a user choose notification time
 */
public class NotificationsTimePickerDialog extends DialogFragment implements  TimePickerDialog.OnTimeSetListener {
   
   public static final String NOTIFICATIONS_TIME_KEY = "notificationsTime";
   public static final String NOTIFICATIONS_TIME_HOUR_KEY = "notificaitonTimeHour";
   public static final String NOTIFICATIONS_TIME_MINUTE_KEY = "notificaitonTimeMinute";
   public static final String TIME_PICKER_HOUR = "timePickerHour";
   public static final String TIME_PICKER_MINUTE = "timePickerMinute";


   public static final String TIME_TAG = "time";
   /**
    * Holds the start time until the user sets a new one; these are the values saved on rotation.
    */
   private int timePickerHour;
   private int timePickerMinute;
   
   
   
   public static NotificationsTimePickerDialog newInstance() {
      NotificationsTimePickerDialog notificationsTimePickerDialog = new NotificationsTimePickerDialog();
      return notificationsTimePickerDialog;
      
   }
   
   /**
    * Ensures the caller is implementing the called back 
    * interface the dialog needs.
    */
   @Override
   public void onAttach(Activity activityOwningThisDialog) {
      // Fails early at attach time, because updateUserChosenTime casts the activity to
      // DialogListener without a check.
      if (!(activityOwningThisDialog instanceof DialogListener)) {
         String message = "This activity calling/showing this dialog must implement the " 
                                 + DialogListener.class.getCanonicalName() +" interface.";
         throw new RuntimeException(message);
      }
      super.onAttach(activityOwningThisDialog);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setCancelable(true);
      setStyle(DialogFragment.STYLE_NO_TITLE, 0);
   }
   
   
   
   
   /**
    * Catches the event fired by "set" button of the {@link TimePicker}
    * The Activity that originally launched this dialog will get the
    * time the user set the {@link TimePicker} to.  Plus, the value will be
    * persisted.
    */
   @Override
   public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
      timePickerHour = hourOfDay;
      timePickerMinute = minute;
      // The fields are updated first so that a later onSaveInstanceState keeps the time the user
      // chose.
      updateUserChosenTime(hourOfDay, minute);
   }

   
   /**
    * Builds a {@link TimePickerDialog} starting at the time passed
    * in the arguments, or at the saved time after a restore.
    */
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      TimePickerDialog timePickerDialog;
      // Missing arguments read as 0, which opens the picker at midnight; saved state below
      // overrides them.
      timePickerHour = getArguments().getInt(TIME_PICKER_HOUR);
      timePickerMinute = getArguments().getInt(TIME_PICKER_MINUTE);
      if (savedInstanceState != null) {
         timePickerHour = savedInstanceState.getInt(TIME_PICKER_HOUR);
         timePickerMinute = savedInstanceState.getInt(TIME_PICKER_MINUTE);
      }
      timePickerDialog = new TimePickerDialog(getActivity(),
               this,
               timePickerHour,
               timePickerMinute,
               false);//12 hour time
      return timePickerDialog;
      
   }
   

   @Override
   public void onSaveInstanceState(Bundle outState) {
      outState.putInt(TIME_PICKER_HOUR, timePickerHour);
      outState.putInt(TIME_PICKER_MINUTE, timePickerMinute);
      super.onSaveInstanceState(outState);
   }

   private void updateUserChosenTime(int hour, int minute) {
      // The activity gets the time before it is written to preferences and before the remote
      // update is requested.
      DialogListener activityListeningToDialog = (DialogListener)getActivity();
      Date userChosenTime = extractTimeAsDateInstance(hour, minute);
      Bundle bundle = new Bundle();
      bundle.putSerializable(TIME_TAG, userChosenTime);
      activityListeningToDialog.onDialogOk(getTag(), bundle);
      persistNotificationTime(hour, minute);
      RemoteNotificationManager.updateNotificationTimeOrientedData(getActivity());
   }

   private void persistNotificationTime(int hour, int minute) {
      SharedPreferences preferences = 
               getActivity().getSharedPreferences("notificationsSharedPreferencsKey", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putInt(NOTIFICATIONS_TIME_HOUR_KEY, hour);
      editor.putInt(NOTIFICATIONS_TIME_MINUTE_KEY, minute);
      SharedPreferencesUtil.apply(editor);
   }
   
   public static Date extractTimeAsDateInstance(int hour, int minute) {
      Calendar calendar = Calendar.getInstance();
      // clear() resets every field, so only the time of day is set and the date is the epoch day
      // in the default time zone. For example, 14 and 30 give 14:30 on that day.
      calendar.clear();
      calendar.set(Calendar.HOUR_OF_DAY, hour);
      calendar.set(Calendar.MINUTE, minute);
      Date date = calendar.getTime();
      return date;
   }
   
}
