/*
 * Lists the user's rich-push inbox and lets the user open or delete messages. Lifecycle calls
 * drive it: onViewCreated builds the adapter, and onResume loads the cached messages, registers
 * for manager and inbox callbacks and asks for a refresh, while onPause unregisters. Taps open
 * MessageActivity unless a selection is active. Long presses, and taps during a selection, toggle
 * checked rows in the adapter, and the checked state alone decides whether the contextual action
 * mode runs.
 */
package com.valrivio.snowreport.messagecenter.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valrivio.snowreport.R;
import com.valrivio.snowreport.messagecenter.MessageActivity;
import com.valrivio.snowreport.ui.InboxListAdapter;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushManager;
import com.urbanairship.richpush.RichPushMessage;
import com.urbanairship.util.Toaster;

import java.util.HashSet;
import java.util.List;

/**
 * This fragment shows the list of all Push Notifications that have been delivered to the user.
 * It also provides the menu to delete multiple Push Notifications
 *
 */
public class InboxListFragment extends ListFragment implements RichPushManager.Listener, RichPushInbox.Listener, ActionMode.Callback, AdapterView.OnItemLongClickListener {
    private ActionMode mActionMode;
    private InboxListAdapter mAdapter;
    /**
     * Set only by refreshMessages and cleared by the next onUpdateMessages, so the failure toast
     * is limited to refreshes asked for through that method.
     */
    private boolean mIsManualRefreshing;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list stays hidden until onUpdateMessages reports the result of the refresh that
        // onResume starts, which is the only place that shows it again.
        setListShown(false);
        setEmptyText(getString(R.string.message_center_no_messages));
        mAdapter = new InboxListAdapter(getActivity());
        setListAdapter(mAdapter);
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings the action mode back when the adapter still holds checked rows from before the
        // pause.
        startActionModeIfNecessary();
        updateRichPushMessages();
        RichPushManager.shared().addListener(this);
        getRichPushInbox().addListener(this);
        // The list stays hidden until a refresh ends, so one is started for this resume.
        RichPushManager.shared().refreshMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so each resume adds this fragment as a listener
        // once.
        RichPushManager.shared().removeListener(this);
        getRichPushInbox().removeListener(this);
    }


    @Override
    public void onUpdateMessages(boolean messagesChanged) {
        // A refresh started by refreshMessages that reports no change is treated as a failure; the
        // refresh started from onResume does not set the flag and so never toasts.
        if (mIsManualRefreshing && !messagesChanged) {
            Toaster.longerToast("Failed to update messages!");
        }
        mIsManualRefreshing = false;
        setListShown(true);
    }

    @Override
    public void onUpdateUser(boolean userCreated) {
        // No-op
    }


    @Override
    public void onUpdateInbox() {
        // Any inbox change reloads the adapter from the inbox's current message list.
        updateRichPushMessages();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mActionMode != null) {
            onItemCheckedClicked(position);
        } else {
            if (mAdapter != null) {
                RichPushMessage message = (RichPushMessage)mAdapter.getItem(position);
                Intent intent = MessageActivity.startActivityIntent(getActivity(), message);
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        onItemCheckedClicked(position);
        // Returning true consumes the long press, so the list does not also deliver a click for
        // the same row.
        return true;
    }

    private void updateRichPushMessages() {
        List<RichPushMessage> messages = getRichPushInbox().getMessages();
        // Guards calls made before onViewCreated has built the adapter.
        if (mAdapter != null) {
            mAdapter.set(messages);
        }
    }

    private static RichPushInbox getRichPushInbox() {
        return RichPushManager.shared().getRichPushUser().getInbox();
    }

    public void refreshMessages() {
        mIsManualRefreshing = true;
        setListShown(false);
        RichPushManager.shared().refreshMessages();
    }

    private void deleteCheckedItems() {
        // The adapter's checked ids are copied into a new HashSet for the inbox call.
        getRichPushInbox().deleteMessages(new HashSet<String>(mAdapter.getCheckedMessageIds()));
    }

    private void onItemCheckedClicked(int position) {
        mAdapter.toggleChecked(position);
        startActionModeIfNecessary();
    }

    /**
     * Keeps the action mode in step with the selection, finishing it when nothing is checked and
     * starting it when something is. The host must be an ActionBarActivity for the cast, and the
     * result is always true.
     */
    private boolean startActionModeIfNecessary() {
        boolean hasCheckedItems = mAdapter.hasCheckedItems();
        if (mActionMode != null && !hasCheckedItems) {
            mActionMode.finish();
        } else if (mActionMode == null && hasCheckedItems) {
            mActionMode = ((ActionBarActivity)getActivity()).startSupportActionMode(this);
        }
        return true;
    }

    private void clearSelection() {
        mAdapter.clearCheckedItems();
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean actionTaken = false;
        switch (item.getItemId()) {
            case R.id.delete:
                deleteCheckedItems();
                // Finishing the mode leads to onDestroyActionMode, which clears the checked rows
                // after the delete.
                mActionMode.finish();
                actionTaken = true;
                break;
        }
        return actionTaken;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.message_center_inbox, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // mActionMode is nulled before clearSelection so that clearSelection does not call finish
        // again on the mode already being destroyed. The guard also makes a second destroy
        // callback do nothing.
        if (mActionMode != null) {
            mActionMode = null;
            clearSelection();
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // We don't refresh the menu item state so return false
        return false;
    }

}
