/*
 * Logs a debug message each time the receiver gets a broadcast, and takes no other action on it.
 */
package com.valrivio.snowreport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BootReceiver", "Received BOOT_COMPLETE broadcast");
    }
}
