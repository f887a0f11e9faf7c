/*
 * Shows one inbox message. Callers build the intent with startActivityIntent, which stores only
 * the message id. onCreate reads that id back and places a MessageFragment built from it into the
 * layout's message_fragment container, and the fragment then loads the message itself.
 */
package com.valrivio.snowreport.messagecenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.valrivio.snowreport.BaseActivity;
import com.valrivio.snowreport.R;
import com.valrivio.snowreport.messagecenter.fragment.MessageFragment;
import com.urbanairship.richpush.RichPushMessage;

/**
 * This activity shows a single Push Notification
 *
 */
public class MessageActivity extends BaseActivity {
    public static final String EXTRA_MESSAGE_ID_KEY = "com.valrivio.snowreport.messagecenter.EXTRA_MESSAGE_ID_KEY";

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start this screen. The message
     * must be non-null because its id is read here.
     */
    public static Intent startActivityIntent(Context context, RichPushMessage message) {
        Intent startIntent = new Intent(context, MessageActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_MESSAGE_ID_KEY, message.getMessageId());
        return startIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String messageId = getIntent().getStringExtra(EXTRA_MESSAGE_ID_KEY);
        MessageFragment messageFragment = MessageFragment.newInstance(messageId);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // When the container already holds a fragment, as after the activity is recreated, replace
        // swaps it out so the container ends with one fragment for the current id.
        if (getSupportFragmentManager().findFragmentById(R.id.message_fragment) == null) {
            ft.add(R.id.message_fragment, messageFragment);
        } else {
            ft.replace(R.id.message_fragment, messageFragment);
        }
        ft.commit();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.message_activity;
    }

    @Override
    protected String getActionBarTitle() {
        return "Message";
    }

    @Override
    protected String getScreenName() {
        return null;
    }
}
