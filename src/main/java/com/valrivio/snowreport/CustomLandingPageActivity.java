package com.valrivio.snowreport;

import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.MenuItem;

import com.urbanairship.actions.LandingPageActivity;

// extend UrbanAirship's LandingPageActivity so upon navigate up action we can capture it
public class CustomLandingPageActivity extends LandingPageActivity {
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // Builds a new back stack from the parent activity declared for this one, so Up
                // reaches the parent even when it is not in the current task.
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities();
                // mark as handled
                handled = true;
                break;
            // Every other item is left to LandingPageActivity.
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
