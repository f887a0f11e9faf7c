/*
 * Asks the user to enable location services, using a title string resource chosen by the caller.
 * Either button records in shared preferences that the dialog was dismissed, and the positive
 * button also opens the system location settings screen.
 */
package com.valrivio.snowreport.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.valrivio.snowreport.R;
import com.valrivio.snowreport.utils.SharedPreferencesUtil;

public class LocationAlertDialogFragment extends DialogFragment
        implements DialogInterface.OnClickListener {

    private final static String ARG_TITLE = "title";

    /**
     * dialogTitle is a string resource id, later passed to setTitle.
     */
    public static LocationAlertDialogFragment newInstance(int dialogTitle) {
        LocationAlertDialogFragment frag = new LocationAlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, dialogTitle);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int title = getArguments().getInt(ARG_TITLE);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(R.string.location_alert_message)
                .setPositiveButton(R.string.settings_title, this)
                .setNegativeButton(R.string.cancel_title, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Recorded before the button is checked, so Settings and Cancel both count; closing with
        // back or by touching outside does not reach this listener.
        SharedPreferencesUtil.setLocationSettingsDialogDismissed(true);
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            // Dismissed first so the dialog is gone when the settings screen returns.
            dialog.dismiss();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
        else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
            dialog.dismiss();
        }
    }
}
