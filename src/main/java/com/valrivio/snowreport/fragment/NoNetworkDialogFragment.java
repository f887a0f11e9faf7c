/*
 * Shows a one-button alert whose title and message are string resources chosen by the caller. Only
 * one can be shown at a time through a fixed tag in the given fragment manager.
 */
package com.valrivio.snowreport.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.valrivio.snowreport.R;

public class NoNetworkDialogFragment extends DialogFragment {

    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_MESSAGE = "extra_message";

    private static final String DIALOG_TAG = "no_network_dialog_tag";

    public static void showDialog(FragmentManager fm, int titleResourceId, int messageResourceId)
    {
        // If a dialog with this tag is already present, the call does nothing, so repeated network
        // failures don't stack dialogs and the first dialog keeps its own text.
        final DialogFragment prev = (DialogFragment) fm.findFragmentByTag(DIALOG_TAG);
        if (prev == null) {
            final DialogFragment dialog = new NoNetworkDialogFragment();

            final Bundle args = new Bundle();
            args.putInt(EXTRA_TITLE, titleResourceId);
            args.putInt(EXTRA_MESSAGE, messageResourceId);
            dialog.setArguments(args);

            dialog.show(fm, DIALOG_TAG);
            // Commits the show right away, so a second call made straight after already finds the
            // tag.
            fm.executePendingTransactions();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        final int titleResourceId = bundle.getInt(EXTRA_TITLE);
        final int messageResourceId = bundle.getInt(EXTRA_MESSAGE);

        // Empty on purpose, because AlertDialog dismisses itself when its button is pressed.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        };
        return new AlertDialog.Builder(getActivity())
            .setTitle(titleResourceId)
            .setMessage(messageResourceId)
            .setNegativeButton(R.string.ok_title, listener)
            .create();
    }
}
