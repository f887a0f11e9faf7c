/*
 * Asks the user whether to allow notifications. The fragment builds a two-button AlertDialog and
 * listens to both buttons itself. Any button press records the launch in shared preferences, then
 * turns push on or off through ReiSnowReportPushManager.
 */
package com.valrivio.snowreport.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.valrivio.snowreport.R;
import com.valrivio.snowreport.push.ReiSnowReportPushManager;
import com.valrivio.snowreport.utils.SharedPreferencesUtil;

public class ConfirmationDialogFragment extends DialogFragment
        implements DialogInterface.OnClickListener {
    /**
     * Create a new instance of ConfirmationDialogFragment with empty arguments.
     */
    public static ConfirmationDialogFragment newInstance() {
        // An empty Bundle is still attached, so getArguments() returns non-null in this fragment.
        ConfirmationDialogFragment frag = new ConfirmationDialogFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.notificationPromptTitle)
                .setMessage(R.string.notificationPromptMessage)
                .setPositiveButton(R.string.notificationPromptAllow, this)
                .setNegativeButton(R.string.notificationPromptDoNotAllow, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Runs before the button check, so either button marks the launch. Closing the dialog
        // without a button does not reach onClick.
        SharedPreferencesUtil.setLaunched();
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            ReiSnowReportPushManager.enablePush();
        } else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
            ReiSnowReportPushManager.disablePush();
        }
    }
}
