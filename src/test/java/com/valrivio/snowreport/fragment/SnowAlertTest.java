/*
 * Drives the snow alert on resort 9's detail page against the test server. The test waits for
 * device registration and the database, makes resort 9 a favourite, and flips the switch. The
 * server's alert id must then match the id stored in the database and in the registry. It then
 * sets the depth through the dialog's seek bar and checks the server alert changed while keeping
 * the same id.
 */
package com.valrivio.snowreport.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.valrivio.snowreport.AppHost;
import com.valrivio.snowreport.R;
import com.valrivio.snowreport.ResortDetailActivity;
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
 * Job 13 from the resort's detail page: the snow alert switch and the snow depth dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SnowAlertTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.ensureServer();
        AppHost.newProcess();
    }

    /** The switch creates the alert on the server and stores its id; the dialog's depth updates it. */
    @Test
    public void alertAndDepthReachServerAndIdIsStored() throws Exception {
        // The switch is used only after the device is registered with the notification server and
        // the database exists.
        AppHost.waitUntil(() -> RemoteNotificationManager.isDeviceRegisteredToNotificationServer(app)
                && AppHost.databaseCreated());
        // The registry check reads entry 0, which relies on resort 9 being the only favourite.
        FavoriteResortRegistryManager.setFavorite(app, 9, true);
        Activity detail = AppHost.open(ResortDetailActivity.startActivityIntent(app, 9));
        AppHost.waitUntil(() -> AppHost.describe(detail).contains("Mt. Hood Meadows"));

        CheckBox alert = detail.findViewById(R.id.resort_notifications_toggle);
        alert.performClick();
        // The switch stays disabled while its server call runs.
        assertFalse(alert.isEnabled());
        // A stored id of -1 means none yet, so this waits until the switch is enabled again, the
        // server holds the alert and its id is saved.
        AppHost.waitUntil(() -> alert.isEnabled() && AppHost.notificationAlert(9) != null
                && DatabaseHelper.getSingleton(app).fetchResort(9).getNotifyConditionsServerId() != -1);
        int alertId = AppHost.notificationAlert(9).getInt("id");
        assertEquals(alertId, DatabaseHelper.getSingleton(app).fetchResort(9).getNotifyConditionsServerId());
        // The registry's copy carries the same server id as the database row.
        assertEquals(alertId, FavoriteResortsRegistry.getFavoriteResorts(app).get(0).getNotifyConditionsServerId());

        detail.findViewById(R.id.snow_depth_setting).performClick();
        // Runs the main looper so the depth dialog is showing before it is read.
        AppHost.idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar depth = dialog.findViewById(R.id.snowDepthSeekBar);
        depth.setProgress(8);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called by hand
        // to send the new depth.
        Shadows.shadowOf(depth).getOnSeekBarChangeListener().onStopTrackingTouch(depth);
        AppHost.waitUntil(() -> AppHost.notificationAlert(9).optInt("inches_of_snow") == 8);
        // The id is unchanged, so the alert was updated rather than created again.
        assertEquals(alertId, AppHost.notificationAlert(9).getInt("id"));
    }
}
