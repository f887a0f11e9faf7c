// Stand-in for the GCM client helper library (com.google.android.gcm.GCMRegistrar): registration ids are
// made on the device and delivered to the app's GCMIntentService like Google's answer would be.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

/**
 * Registers the device for push messages and keeps the registration id.
 */
public final class GCMRegistrar {
    private static final String TAG = "GCMRegistrar";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * Starts a registration. A new id reaches {@code <package>.GCMIntentService} later, posted to
     * the main thread, as a REGISTRATION intent; the id is stored only when that service handles it.
     */
    public static void register(Context context, String... senderIds) {
        final Context app = context.getApplicationContext();
        final String registrationId = "APA91" + UUID.randomUUID().toString().replace("-", "");
        Log.d(TAG, "Registering for senders " + Arrays.toString(senderIds));
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
                    .setClassName(app, app.getPackageName() + ".GCMIntentService")
                    .putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId);
            app.startService(intent);
        });
    }

    /**
     * The stored registration id, or "" when there is none.
     */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Whether a registration id is stored.
     */
    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    static void setRegistrationId(Context context, String registrationId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(PROPERTY_REG_ID, registrationId).apply();
    }
}
