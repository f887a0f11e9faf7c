/*
 * Hosts the inbox screen. It supplies the layout, the action-bar title and a null screen name
 * through methods it overrides from BaseActivity, and builds the intent that opens it.
 */
package com.valrivio.snowreport.messagecenter;

import android.content.Context;
import android.content.Intent;

import com.valrivio.snowreport.BaseActivity;
import com.valrivio.snowreport.R;

/**
 * This activity shows a list of recent Push Notifications sent to the user.
 * 
 */
public class InboxActivity extends BaseActivity {
    
    @Override
    protected int getLayoutResourceId() {
        return R.layout.inbox_activity;
    }
    
    @Override
    protected String getActionBarTitle() {
        return getString(R.string.message_center_title);
    }
    
    /**
     * Builds a plain explicit intent with no extras or flags.
     */
    public static Intent startActivityIntent(Context context) {
        Intent startIntent = new Intent(context, InboxActivity.class);
        return startIntent;
    }
    
    @Override
    protected String getScreenName() {
        return null;
    }
}
