package com.lanvenix.uberutils.splashscreen;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.lanvenix.uberutils.R;
import com.lanvenix.uberutils.persistence.SharedPreferencesUtil;

/**
 * This activity includes a rotating image set that loads the next image in the
 * sequence every time this activity is invoked.
 * <p/>
 * This activity has the following defined resource properties:
 * <p/>
 * <b>integer:uberutils_splashImageDelay</b> - Delay in milliseconds between the
 * time the activity is opened and the time the main activity is opened
 * <p/>
 * <b>array:uberutils_splashImageIds</b> - An array of resource IDs (must resolve
 * into Drawables)
 */
public class ImageSplashScreenActivity extends BaseSplashScreenActivity {

    private final String PREFS = "SplashSettings";
    private final String IMAGE_PREF = "ImageIndex";
    private final int MESSAGE_ID = 0;
    private TypedArray images;
    private SplashHandler handler;

    /*
     * (non-Javadoc)
     * @see com.lanvenix.uberutils.splashscreen.BaseSplashScreenActivity#loadSplashScreen()
     */
    @Override
    protected final void loadSplashScreen() {
        setContentView(R.layout.uberutils_splash_image);

        images = getResources().obtainTypedArray(R.array.uberutils_splashImageIds);
        handler = new SplashHandler();

        // An empty or missing image array fails at creation instead of when an index is read.
        if (images == null || images.length() == 0) {
            throw new RuntimeException("Missing or empty array attribute 'uberutils_splashImageIds'");
        }

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The index was advanced by the previous onStop, so each visit shows the next image.
        int index = prefs.getInt(IMAGE_PREF, 0);

        ImageView imgView = (ImageView) findViewById(R.id.splashImage);
        imgView.setImageDrawable(images.getDrawable(index));

        // Queue up the next main activity invocation
        Message msg = new Message();
        msg.what = MESSAGE_ID;
        // The delay is in milliseconds, read from uberutils_splashImageDelay.
        handler.sendMessageDelayed(msg, getResources().getInteger(R.integer.uberutils_splashImageDelay));
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop removed the queued launch; a return to the splash screen queues it again.
        handler.sendEmptyMessageDelayed(MESSAGE_ID, getResources().getInteger(R.integer.uberutils_splashImageDelay));
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Removing the queued message stops the main activity from launching after the splash
        // screen has been left; onRestart queues it again.
        handler.removeMessages(MESSAGE_ID);

        // Set to next image
        SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
        int imageIndex = settings.getInt(IMAGE_PREF, 0);
        // This advances on every stop, including the one after launching the main activity.
        // Example: with 3 images, index 2 wraps to 0.
        imageIndex = (imageIndex + 1) % images.length();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(IMAGE_PREF, imageIndex);
        SharedPreferencesUtil.apply(editor);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onStop has read the array's length for the last time.
        images.recycle();
    }

    class SplashHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Messages with any other what value are ignored.
                case MESSAGE_ID:
                    super.handleMessage(msg);
                    startMainActivity();
                    break;
            }
        }
    }
}
