package com.valrivio.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.valrivio.snowreport.server.RemoteNotificationManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Push receipt (job 23) and GCM registration with the notification server (job 24).
 */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.ensureServer();
        AppHost.newProcess();
    }

    /** Job 23: one resort gives its snowfall and name, several give the message text; a tap opens home. */
    @Test
    public void snowMessageBecomesNotificationThatOpensHome() throws Exception {
        AppHost.waitUntil(AppHost::databaseCreated);
        // Text without a snow payload posts nothing.
        assertNull(receive(null));
        Notification one = receive("{\"9\":7}");
        assertEquals("7\" of new snow", one.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("at Mt. Hood Meadows", one.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Notification several = receive("{\"9\":7,\"10\":4}");
        assertEquals("Fresh snow at 2 resorts", several.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("", String.valueOf(several.extras.getCharSequence(Notification.EXTRA_TEXT, "")));

        several.contentIntent.send();
        assertEquals(FavoriteResortsActivity.class, AppHost.next().getClass());
    }

    /** A snow message as GCM delivers it to the app's service; returns the notification posted. */
    private Notification receive(String snow) throws Exception {
        app.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, GCMIntentService.class)
                .putExtra("text", "Fresh snow at 2 resorts").putExtra("snow", snow));
        AppHost.runServices();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return Shadows.shadowOf(manager).getNotification(1);
    }

    /**
     * Job 24: the start's GCM registration reaches onRegistered, which creates the user on the
     * notification server; a later start sends the stored schedule, a later splash the new GCM id.
     */
    @Test
    public void registrationCreatesUserAndLaterStartsUpdateIt() throws Exception {
        AppHost.waitUntil(() -> RemoteNotificationManager.isDeviceRegisteredToNotificationServer(app));
        String firstId = GCMRegistrar.getRegistrationId(app);
        JSONObject user = AppHost.notificationUser();
        assertEquals(firstId, user.getJSONObject("gcm_device").getString("registration_id"));
        assertEquals("08:00", user.getString("earliest_notification_time"));
        assertTrue(user.getBoolean("notifications_use_schedule") && user.getBoolean("sunday_notifications"));

        app.getSharedPreferences("notificationsSharedPreferencsKey", 0).edit()
                .putInt("notificaitonTimeHour", 6).putInt("notificaitonTimeMinute", 45).commit();
        app.onCreate();
        AppHost.waitUntil(() -> "06:45".equals(AppHost.notificationUser().optString("earliest_notification_time")));

        AppHost.launch();
        AppHost.waitUntil(() -> !firstId.equals(GCMRegistrar.getRegistrationId(app)) && GCMRegistrar.getRegistrationId(app)
                .equals(AppHost.notificationUser().optJSONObject("gcm_device").optString("registration_id")));
    }
}
