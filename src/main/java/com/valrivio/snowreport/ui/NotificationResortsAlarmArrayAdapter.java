/*
 * Binds each Resort in a list row to a name, a notification checkbox and a snow-depth seek bar,
 * and pushes user changes both to local storage and to the remote notification service. getView
 * stores a ViewHolder as the tag of the row, the checkbox and the seek bar, so the two shared
 * listeners can find the row's current Resort from whichever widget fired. Each remote call gets a
 * fresh ViewRemoteResponseListener that is also recorded in the holder. When its callbacks arrive
 * they disable or re-enable the widget only while the holder still points to that same listener,
 * which keeps stale responses away from recycled rows.
 */
package com.valrivio.snowreport.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrivio.snowreport.R;
import com.valrivio.snowreport.manager.FavoriteResortRegistryManager;
import com.valrivio.snowreport.model.Resort;
import com.valrivio.snowreport.server.RemoteNotificationManager;
import com.valrivio.snowreport.widget.UnitOfLengthView;
import com.lanvenix.uberutils.UberLog;

import java.lang.ref.WeakReference;
import java.util.List;

public class NotificationResortsAlarmArrayAdapter extends ArrayAdapter<Resort> {

   
   /**
    * ArrayAdapter only uses this id when it builds rows itself; getView is overridden, so no text
    * view id is ever looked up.
    */
   private static final int NO_TEXT_VIEW_RESOURCE_ID_ALLOWED = 0;
   private static final String LOG_TAG = "NotiResAlarmArrAdp";

   public NotificationResortsAlarmArrayAdapter(Context context, List<Resort> resortsList) {
      super(context,
             NO_TEXT_VIEW_RESOURCE_ID_ALLOWED,
             resortsList);
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      View result = convertView;
      ViewHolder viewHolder;
      // A null convertView means a new row: inflate it and cache its child views in a ViewHolder
      // on the tag. Otherwise reuse the holder that an earlier call stored.
      if (convertView == null) {
         LayoutInflater inflater = LayoutInflater.from(parent.getContext());
         result = inflater.inflate(R.layout.notification_resorts_list_item, parent, false);
         viewHolder = new ViewHolder(result);
         result.setTag(viewHolder);
      } else {
         viewHolder = (ViewHolder)convertView.getTag();
      }

      // Clear the ViewHolder's state so we don't chain/cascade
      // listeners.
      viewHolder.setRemoteResponseListener(null);
      // Listeners are removed before setChecked and setProgress below, so binding this resort's
      // values does not fire the old listeners and persist or send a value for the wrong resort.
      // Clearing the holder's response listener also makes any pending response from the row's
      // previous binding fail isSameView.
      viewHolder.notificationsToggle.setOnCheckedChangeListener(null);
      viewHolder.snowDepthSeekBar.setOnSeekBarChangeListener(null);

      final Resort resort = getItem(position);
      // The holder's resort must be replaced before the listeners are reattached, because both
      // listeners read it from the holder at event time.
      viewHolder.setResort(resort);
      // Needed by OnSeekBarChangeListener
      viewHolder.snowDepthSeekBar.setTag(viewHolder);
      // Needed by OnCheckedChangeListener
      viewHolder.notificationsToggle.setTag(viewHolder);

      viewHolder.resortNameView.setText(resort.getName());

      viewHolder.notificationsToggle.setChecked(resort.isUserWantsToBeNotifiedOfConditions());

      int notifySnowDepth = resort.getNotifyConditionSnowDepth();
      viewHolder.snowDepthText.setInches(notifySnowDepth);
      viewHolder.snowDepthSeekBar.setProgress(notifySnowDepth);
      // The depth slider is editable only while notifications are on for this resort;
      // onCheckedChanged keeps this in step later.
      viewHolder.snowDepthSeekBar.setEnabled(resort.isUserWantsToBeNotifiedOfConditions());

      // Listeners go back on only after all values are set, so the row's user actions are the only
      // changes they see.
      viewHolder.notificationsToggle.setOnCheckedChangeListener(onCheckedChangeListener);
      viewHolder.snowDepthSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

      return result;
   }

   /**
    * Per-row cache of child views plus the row's current Resort and the one response listener
    * whose callbacks may still change this row's widgets.
    */
   final static class ViewHolder {
      final TextView resortNameView;
      final CheckBox notificationsToggle;
      final SeekBar snowDepthSeekBar;
      final UnitOfLengthView snowDepthText;
      private Resort resort;
      private RemoteNotificationManager.RemoteResponseListener remoteResponseListener;
      
      public ViewHolder(View view) {
         resortNameView = (TextView)view.findViewById(R.id.resortName);
         notificationsToggle = (CheckBox)view.findViewById(R.id.resort_notifications_toggle);
         snowDepthSeekBar = (SeekBar)view.findViewById(R.id.snowDepthSeekBar);
         snowDepthText = (UnitOfLengthView)view.findViewById(R.id.snowDepthText);
      }

      public Resort getResort() {
         return resort;
      }

      public void setResort(Resort resort) {
         this.resort = resort;
      }

      public RemoteNotificationManager.RemoteResponseListener getRemoteResponseListener() {
         return remoteResponseListener;
      }

      public void setRemoteResponseListener(RemoteNotificationManager.RemoteResponseListener remoteResponseListener) {
         this.remoteResponseListener = remoteResponseListener;
      }
   }

   /**
    * Whenever a user drags a seek bar: (1) We adjust the snow
    * depth value on the fly.  (2) When the user is done
    * dragging, the resort's remote notification is added or
    * updated if necessary.
    */
   private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener 
   = new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
         // The tag was set in getView, so the holder gives the resort this bar belongs to after
         // any recycling.
         ViewHolder viewHolder = (ViewHolder) seekBar.getTag();
         Resort resort = viewHolder.getResort();
         // Recording the new listener in the holder first means any earlier pending response for
         // this row no longer passes isSameView.
         RemoteNotificationManager.ConditionalRemoteResponseListener remoteResponseListener = new ViewRemoteResponseListener(seekBar);
         viewHolder.setRemoteResponseListener(remoteResponseListener);
         RemoteNotificationManager.addUpdateResortNotificationIfNecessary(getContext(),
               resort,
               remoteResponseListener);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
         //no-op
      }

      /**
       * User dragged it around.  Update it in memory and persist
       * it to phone's data store.
       */
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
         // Runs on every progress change while dragging. It updates the label, the in-memory
         // resort and local storage, but never contacts the server.
         ViewHolder viewHolder = (ViewHolder) seekBar.getTag();
         UnitOfLengthView snowDepthText      = viewHolder.snowDepthText;
         Resort           resort             = viewHolder.getResort();

         // Values below Resort.MIN_SNOW_DEPTH_SETTING are raised to that minimum and the bar is
         // moved back to it. For example, a drag to 0 shows and stores the minimum instead.
         int validProgress = (progress > Resort.MIN_SNOW_DEPTH_SETTING)? progress : Resort.MIN_SNOW_DEPTH_SETTING;// Snow should never be less than one inch if a threshold is set.
         seekBar.setProgress(validProgress);

         snowDepthText.setInches(validProgress);
         // A null resort still gets the label update, but nothing is stored.
         if (resort != null) {
            resort.setNotifyConditionSnowDepth(validProgress);
            // Note that we are not persisting to server, on
            // every "on progress change" event.  That's
            // because the event will be triggered when the
            // user's finger moves.
            FavoriteResortRegistryManager.setNotifyConditionSnowDepth(getContext(),
                            resort.getId(),
                            validProgress);
         }
      }
   };

   private CompoundButton.OnCheckedChangeListener onCheckedChangeListener 
   = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
         // The holder comes from the checkbox tag set in getView. A missing tag is logged and the
         // event is dropped.
         ViewHolder viewHolder = (ViewHolder)buttonView.getTag();
         if (viewHolder == null) {
            UberLog.w(LOG_TAG, "ViewHolder for checkbox is null.");
            return;
         }
         Resort resortDetail = viewHolder.getResort();
         if (resortDetail != null) {
            // The listener is stored in the holder before the remote call starts, so its onBegin
            // finds itself there and disables the checkbox until the call ends.
            RemoteNotificationManager.ConditionalRemoteResponseListener remoteOperationListener = new ViewRemoteResponseListener(buttonView);
            viewHolder.setRemoteResponseListener(remoteOperationListener);
            resortDetail.setUserWantsToBeNotifiedOfConditions(isChecked);
            FavoriteResortRegistryManager.setNotificationsEnabled(getContext(), resortDetail, isChecked,
                     remoteOperationListener);
            // The slider follows the checkbox at once, without waiting for the remote result.
            viewHolder.snowDepthSeekBar.setEnabled(isChecked);
         } else {
            UberLog.w(LOG_TAG, "Resort for checkbox is null.");
         }
      }
   };

   /**
    * Lets us react to whenever remote notifications finish.  The
    * reaction is especially important in dealing with
    * UI-oriented remote causes such as re-enabling a UI
    * component.
    */
   static class ViewRemoteResponseListener implements RemoteNotificationManager.ConditionalRemoteResponseListener {
      /**
       * A weak reference, so a pending remote call does not keep a discarded row view alive.
       */
      private final WeakReference<View> mViewRef;
      protected ViewRemoteResponseListener(View v) {
         mViewRef = new WeakReference<View>(v);
      }
      @Override
      public void onSuccess() {
         // onSuccess and onError do the same thing: if the view still belongs to this listener,
         // detach the listener from the holder and re-enable the view.
         View v = mViewRef.get();
         if (isSameView(v)) {
            clear(v);
            v.setEnabled(true);
         }
      }
      @Override
      public void onError() {
         View v = mViewRef.get();
         if (isSameView(v)) {
            clear(v);
            v.setEnabled(true);
         }
      }
      @Override
      public void onBegin() {
         View v = mViewRef.get();
         if (isSameView(v)) {
            // Not cleared here: onSuccess or onError must still find this listener to re-enable.
            v.setEnabled(false);
         }
      }
      
      /**
       * Need this method to mitigate against potential bug of the
       * View being recycled before this listener's callback
       * method is invoked.
       */
      private boolean isSameView(View v) {
         // True only if the view is still alive, still has a ViewHolder tag, and that holder's
         // current listener is this instance; a row rebound in getView or by a newer action fails
         // the last test.
         return v != null &&
                  v.getTag() != null &&
                  ((ViewHolder)v.getTag()).getRemoteResponseListener() == this;
      }
      private static void clear(View v) {
         ((ViewHolder)v.getTag()).setRemoteResponseListener(null);
      }
   }

   /**
    * Swaps the adapter contents for the given list, clearing first so that no old resorts stay
    * behind.
    */
   public void replaceList(List<Resort> result) {
      this.clear();
      for (Resort r : result) {
         this.add(r);
      }
   }


}
