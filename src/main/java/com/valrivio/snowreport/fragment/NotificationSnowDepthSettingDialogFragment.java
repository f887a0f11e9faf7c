/*
 * Lets the user pick, with a seek bar, the snow depth that triggers notifications for one resort,
 * shown through a length view that takes inches. The resort arrives as a Parcelable argument. Each
 * slider change is written to that resort object and to FavoriteResortRegistryManager. Releasing
 * the thumb asks RemoteNotificationManager to update the remote notification. On Done and again on
 * stop, the final progress is reported to the parent fragment's listener.
 */
package com.valrivio.snowreport.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.valrivio.snowreport.R;
import com.valrivio.snowreport.manager.FavoriteResortRegistryManager;
import com.valrivio.snowreport.model.ResortDetail;
import com.valrivio.snowreport.server.RemoteNotificationManager;
import com.valrivio.snowreport.utils.ObjectUtils;
import com.valrivio.snowreport.widget.UnitOfLengthView;

public class NotificationSnowDepthSettingDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String ARG_RESORT = "actualResort";

    /**
     * The listener comes from the parent fragment, not the activity, so this dialog is meant to be
     * shown from a child fragment manager.
     */
    OnSnowDepthSettingChangedListener mListener;

    ResortDetail mResortDetail;
    ResortNotificationsViews mViews;

    public interface OnSnowDepthSettingChangedListener {
        public void onSnowDepthSettingChanged(final int snowDepth);
    }

    public static NotificationSnowDepthSettingDialogFragment newInstance(final ResortDetail resort) {
        final NotificationSnowDepthSettingDialogFragment fragment = new NotificationSnowDepthSettingDialogFragment();
        final Bundle args = new Bundle();
        args.putParcelable(ARG_RESORT, resort);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mListener = ObjectUtils.asRequiredType(getParentFragment(), OnSnowDepthSettingChangedListener.class);
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mResortDetail = getArguments().getParcelable(ARG_RESORT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //  Create the view for the dialog content
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.notification_snow_depth_setting_dialog_fragment, null);
        mViews = new ResortNotificationsViews(view);
        // The UI is filled before the dialog exists, so the seek bar already shows the stored
        // depth on first display.
        populateNotificationsUi();

        //  Create the dialog
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.notification_snow_depth_setting_dialog_title)
                .setIcon(0)
                .setPositiveButton(R.string.dialog_done, this)
                .create();
    }

    @Override
    public void onStop() {
        // Reporting in onStop as well as on Done means a dialog closed with back still reports its
        // value; after Done the same value is reported twice.
        tryNotifySnowDepthSettingSet();
        super.onStop();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        tryNotifySnowDepthSettingSet();
    }

    private void populateNotificationsUi() {
        // The change listener is detached while the stored value is applied, so that setting the
        // initial progress is not written back to the registry.
        mViews.snowDepthSeekBar.setOnSeekBarChangeListener(null);
        final int notifySnowDepth = mResortDetail.getNotifyConditionSnowDepth();
        mViews.snowDepthText.setInches(notifySnowDepth);
        mViews.snowDepthSeekBar.setProgress(notifySnowDepth);
        mViews.snowDepthSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
    }

    private void tryNotifySnowDepthSettingSet() {
        if (mListener != null) {
            mViews.snowDepthSeekBar.clearFocus();
            final int allowedSnowDepth = mViews.snowDepthSeekBar.getProgress();
            mListener.onSnowDepthSettingChanged(allowedSnowDepth);
        }
    }

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            final UnitOfLengthView snowDepthText = mViews.snowDepthText;
            // The depth never drops below 1: progress 0 becomes 1, and the seek bar is moved back
            // to 1. The nested onProgressChanged with 1 sets the same value again, and SeekBar
            // ignores a progress it already has.
            final int allowedSnowDepth = Math.max(1, progress);
            seekBar.setProgress(allowedSnowDepth);
            snowDepthText.setInches(allowedSnowDepth);

            if (mResortDetail != null) {
                // The in-memory resort is updated as well as the registry because
                // onStopTrackingTouch sends this object to the remote update.
                mResortDetail.setNotifyConditionSnowDepth(allowedSnowDepth);
                FavoriteResortRegistryManager.setNotifyConditionSnowDepth(getActivity(), mResortDetail.getId(), allowedSnowDepth);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The remote update runs only when the user lifts the thumb, not on every step of the
            // drag.
            final RemoteNotificationManager.ConditionalRemoteResponseListener remoteResponseListener =
                    new ResortDetailFragment.ViewRemoteResponseListener(seekBar);
            RemoteNotificationManager.addUpdateResortNotificationIfNecessary(getActivity(), mResortDetail, remoteResponseListener);
        }
    };

    /**
     * Holds the two views found in the dialog layout, so they are looked up once per dialog
     * creation.
     */
    static class ResortNotificationsViews {
        final SeekBar snowDepthSeekBar;
        final UnitOfLengthView snowDepthText;

        public ResortNotificationsViews(View v) {
            snowDepthSeekBar = (SeekBar) v.findViewById(R.id.snowDepthSeekBar);
            snowDepthText = (UnitOfLengthView) v.findViewById(R.id.snowDepthText);
        }

    }

}
