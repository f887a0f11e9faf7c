package com.lanvenix.uberutils.splashscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.lanvenix.uberutils.R;

/**
 * Specific instances of this activity handle displaying your splash screen. The
 * purpose of this activity is to extend and perform necessary splash screen
 * initialization and display for the contained {@link #loadSplashScreen()}
 * method.
 */
public abstract class BaseSplashScreenActivity extends Activity {
    /**
     * This method is used to display the splash screen itself. Do not be fooled
     * by the name into thinking a splash screen should only be displayed once
     * the method is complete - in fact it is often preferred to start the
     * display of the screen and continue work in the conventional template
     * method fashion.
     * <p/>
     * This method call is named loadSplashScreen to leave it open to more than
     * one type of splash display implementation. A splash screen does not have
     * to strictly be an image or video - any implementation of a splash screen
     * can safely be handled by this method.
     */
    protected abstract void loadSplashScreen();

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before content is set. loadSplashScreen sets content,
        // so it runs after this, and onCreate is final so subclasses cannot change the order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadSplashScreen();
    }

    /**
     * Implementations will not have to worry about the details of launching the
     * application's main package UI. This method should be called when an
     * implementation is ready to begin the display of the application's main
     * activity UI.
     */
    protected void startMainActivity() {
        Intent intent = new Intent();
        String pkg = getString(R.string.uberutils_afterSplashActivityPackage);
        String activity = getString(R.string.uberutils_afterSplashActivityName);

        // The activity name is taken as relative to the package: "com.example" and "MainActivity"
        // give "com.example.MainActivity".
        intent.setClassName(pkg, pkg + "." + activity);
        startActivity(intent);
        // Finishing keeps the splash screen out of the back stack.
        finish();
    }
}
