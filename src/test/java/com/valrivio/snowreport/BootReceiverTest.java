package com.valrivio.snowreport;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;

/**
 * Job 26: the boot broadcast reaches the receiver that the manifest names, which logs it.
 */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Test
    public void bootBroadcastIsLogged() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle(0);
        assertEquals("Received BOOT_COMPLETE broadcast", ShadowLog.getLogsForTag("BootReceiver").get(0).msg);
    }
}
