/*
 * Tests the alerts list against the notification server. openAlertsList waits for registration and
 * the database, makes resorts 9 and 10 favourites, runs services and opens the list. Turning row
 * 0's switch on must disable only that row until the server answers, and store the alert's id.
 * Turning it off must remove the alert and reset the id to -1. Two more tests cover a listener
 * with no view, where each callback must do nothing, and a refused token, which must leave the row
 * checked but nothing saved.
 */
package com.valrivio.snowreport.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.ListView;

import com.valrivio.snowreport.AppHost;
import com.valrivio.snowreport.NotificationResortsAlarmActivity;
import com.valrivio.snowreport.R;
import com.valrivio.snowreport.database.DatabaseHelper;
import com.valrivio.snowreport.manager.FavoriteResortRegistryManager;
import com.valrivio.snowreport.model.Resort;
import com.valrivio.snowreport.server.RemoteNotificationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 13 from the alerts list: each row's switch reaches the notification server, and the row's
 * listener (ViewRemoteResponseListener) disables only that row during the call.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationResortsAlarmArrayAdapterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openAlertsList; a test that does not call it leaves this null.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        AppHost.ensureServer();
        AppHost.newProcess();
    }

    /** Registered, two favourites, and the alerts list open. */
    private void openAlertsList() throws Exception {
        AppHost.waitUntil(() -> RemoteNotificationManager.isDeviceRegisteredToNotificationServer(app)
                && AppHost.databaseCreated());
        FavoriteResortRegistryManager.setFavorite(app, 9, true);
        // Two favourites give two rows, so one row can be checked to stay enabled while the
        // other's call runs.
        FavoriteResortRegistryManager.setFavorite(app, 10, true);
        // Lets the favourite changes finish before the list activity reads them.
        AppHost.runServices();
        Activity activity = AppHost.open(new Intent(app, NotificationResortsAlarmActivity.class));
        list = activity.findViewById(R.id.favorite_resorts_list_view);
    }

    private CheckBox alertSwitch(int row) {
        // getChildAt indexes the visible children, which matches the position while the list is
        // scrolled to the top.
        return list.getChildAt(row).findViewById(R.id.resort_notifications_toggle);
    }

    /** On: the row alone is disabled until the server answers, and the alert's id is stored; off removes it. */
    @Test
    public void rowSwitchIsDisabledDuringItsCallAndIdIsStored() throws Exception {
        openAlertsList();
        // The resort id comes from the adapter's first item rather than assuming which favourite
        // sorts first.
        int resortId = ((Resort) list.getItemAtPosition(0)).getId();
        alertSwitch(0).performClick();
        // During the call only row 0 is disabled; row 1 stays enabled.
        assertFalse(alertSwitch(0).isEnabled());
        assertTrue(alertSwitch(1).isEnabled());
        // Waits until the row is enabled again, the server holds the alert and the database id is
        // no longer -1.
        AppHost.waitUntil(() -> alertSwitch(0).isEnabled() && AppHost.notificationAlert(resortId) != null
                && DatabaseHelper.getSingleton(app).fetchResort(resortId).getNotifyConditionsServerId() != -1);
        assertEquals(AppHost.notificationAlert(resortId).getInt("id"),
                DatabaseHelper.getSingleton(app).fetchResort(resortId).getNotifyConditionsServerId());
        assertTrue(alertSwitch(1).isEnabled());

        // A second click turns the alert off, which clears it on the server and sets the id back
        // to -1.
        alertSwitch(0).performClick();
        AppHost.waitUntil(() -> alertSwitch(0).isEnabled() && AppHost.notificationAlert(resortId) == null
                && DatabaseHelper.getSingleton(app).fetchResort(resortId).getNotifyConditionsServerId() == -1);
    }

    /** A reply after the row's view is gone touches nothing. */
    @Test
    public void listenerWithoutViewDoesNothing() {
        NotificationResortsAlarmArrayAdapter.ViewRemoteResponseListener listener =
                new NotificationResortsAlarmArrayAdapter.ViewRemoteResponseListener(null);
        // Each callback must return without throwing when the listener holds no view.
        listener.onBegin();
        listener.onSuccess();
        listener.onError();
    }

    /** The server refuses a wrong token (401): the switch comes back, and no alert or id is kept. */
    @Test
    public void refusedTokenLeavesAlertUnsaved() throws Exception {
        openAlertsList();
        SharedPreferences registration = app.getSharedPreferences(RemoteNotificationManager.NOTIFICATION_SERVER_PREFERENCES, 0);
        // The real token is saved so it can be put back at the end of the test.
        String token = registration.getString(RemoteNotificationManager.NOTIFICATION_SERVER_PREFERENCE_TOKEN_KEY, "");
        // The server answers this token with 401.
        registration.edit().putString(RemoteNotificationManager.NOTIFICATION_SERVER_PREFERENCE_TOKEN_KEY, "wrong").commit();
        int resortId = ((Resort) list.getItemAtPosition(0)).getId();
        alertSwitch(0).performClick();
        // The switch is enabled again once the refused call ends.
        AppHost.waitUntil(() -> alertSwitch(0).isEnabled());
        AppHost.runServices();
        // The switch stays checked even though nothing was saved.
        assertTrue(alertSwitch(0).isChecked());
        assertEquals(-1, DatabaseHelper.getSingleton(app).fetchResort(resortId).getNotifyConditionsServerId());
        // The original token is restored, leaving the registration as it was before the test.
        registration.edit().putString(RemoteNotificationManager.NOTIFICATION_SERVER_PREFERENCE_TOKEN_KEY, token).commit();
        assertNull(AppHost.notificationAlert(resortId));
    }
}
