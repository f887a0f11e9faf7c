/*
 * Tests the notification settings screen against the local notification server. The online test
 * waits until the device is registered and the database exists, stores the global toggle as off,
 * and enables alerts for favourite resort 9, so the screen opens with alerts off. It then flips
 * the master toggle on and off, sets a time and unticks Sunday, polling the server's user record
 * or resort 9's alert after each change. The offline test clears the active network before opening
 * the screen.
 */
package com.valrivio.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valrivio.snowreport.database.DatabaseHelper;
import com.valrivio.snowreport.database.FavoriteResortsRegistry;
import com.valrivio.snowreport.manager.FavoriteResortRegistryManager;
import com.valrivio.snowreport.server.RemoteNotificationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 14: the notification settings screen and what it sends to the notification server.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.ensureServer();
        AppHost.newProcess();
    }

    /**
     * With snow alerts off, the sound toggle is disabled; the master toggle restores and removes
     * the alerts on the server, and a time and a day change reach it too.
     */
    @Test
    public void settingsReachNotificationServer() throws Exception {
        // Both conditions are awaited first, because the steps below write a favourite and its
        // alert setting and expect the server to already hold the user.
        AppHost.waitUntil(() -> RemoteNotificationManager.isDeviceRegisteredToNotificationServer(app)
                && AppHost.databaseCreated());
        // Stores alerts as off, which is why the sound toggle starts disabled.
        app.getSharedPreferences(RemoteNotificationManager.NOTFICATIONS_SHARED_PREFERENCES_KEY, 0).edit()
                .putBoolean(RemoteNotificationManager.GLOBAL_NOTIFICATION_TOGGLE_PREFERENCE_KEY, false).commit();
        FavoriteResortRegistryManager.setFavorite(app, 9, true);
        FavoriteResortRegistryManager.setNotificationsEnabled(app, FavoriteResortsRegistry.getFavoriteResorts(app).get(0), true, null);
        // Runs the started services now, so the favourite's changes are handled before the screen
        // opens.
        AppHost.runServices();
        NotificationsActivity activity = (NotificationsActivity) AppHost.open(NotificationsActivity.startActivityIntent(app));
        CompoundButton master = (CompoundButton) activity.findViewById(R.id.toggleNotifications);
        CompoundButton sound = (CompoundButton) activity.findViewById(R.id.toggleNotificationsSound);
        assertFalse(sound.isEnabled());

        master.performClick();
        assertTrue(sound.isEnabled());
        // Turning alerts on recreates resort 9's alert on the server. The wait also requires the
        // master to be enabled again and the resort to hold a server id other than -1.
        AppHost.waitUntil(() -> master.isEnabled() && AppHost.notificationAlert(9) != null
                && DatabaseHelper.getSingleton(app).fetchResort(9).getNotifyConditionsServerId() != -1);
        master.performClick();
        // Turning alerts off again removes resort 9's alert from the server.
        AppHost.waitUntil(() -> master.isEnabled() && AppHost.notificationAlert(9) == null);

        activity.findViewById(R.id.notificationsTimeSection).performClick();
        // Idling lets the click's dialog show before it is fetched as the latest dialog.
        AppHost.idle(0);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 19:30 reaches the server as "19:30" and shows in the label as "7:30 pm" in 12-hour form.
        time.updateTime(19, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> "19:30".equals(AppHost.notificationUser().optString("earliest_notification_time")));
        assertEquals("7:30 pm", ((TextView) activity.findViewById(R.id.notificationsTimeValue)).getText().toString());

        activity.findViewById(R.id.notificationsDaysSection).performClick();
        AppHost.idle(0);
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking Sunday's checkbox unticks it, and OK sends the change; the wait defaults to
        // true so an absent field cannot pass.
        days.findViewById(R.id.sundayCheckboxView).findViewById(R.id.dayCheckBox).performClick();
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> !AppHost.notificationUser().optBoolean("sunday_notifications", true));
        assertFalse(((TextView) activity.findViewById(R.id.notificationsDaysValue)).getText().toString().contains("Sunday"));
    }

    /** Offline, the toggles are disabled and the no-network dialog is shown. */
    @Test
    public void offlineDisablesSettings() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        // Opens the screen with no active network.
        NotificationsActivity activity = (NotificationsActivity) AppHost.open(NotificationsActivity.startActivityIntent(app));
        assertFalse(activity.findViewById(R.id.toggleNotifications).isEnabled());
        assertFalse(activity.findViewById(R.id.toggleNotificationsSound).isEnabled());
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
