// Stand-in for Urban Airship's com.urbanairship.util.Toaster.
package com.urbanairship.util;

import android.widget.Toast;

import com.urbanairship.UAirship;

/**
 * Shows toasts with the application context.
 */
public final class Toaster {

    private Toaster() {
    }

    /** Shows a long toast. */
    public static void longerToast(String message) {
        Toast.makeText(UAirship.shared().getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
