package com.lanvenix.uberutils.splashscreen;

import android.media.MediaPlayer;
import android.widget.VideoView;

import com.lanvenix.uberutils.R;

/**
 * This activity loads a video resource as the splash/loading screen. After
 * completion, it handles the opening of the application's actual main activity
 * as determined by the {@link BaseSplashScreenActivity#startMainActivity()}
 * method.
 *
 * This activity has the following defined resource properties:
 * <p/>
 * <b>string:uberutils_splashVideoPath</b> - A URI path to a video to play
 * during initialization
 */
public class VideoSplashScreenActivity extends BaseSplashScreenActivity {

    /*
     * (non-Javadoc)
     * @see com.lanvenix.uberutils.splashscreen.BaseSplashScreenActivity#loadSplashScreen()
     */
    @Override
    protected final void loadSplashScreen() {
        setContentView(R.layout.uberutils_splash_video);

        final VideoView splashVideo = (VideoView) findViewById(R.id.splashVideo);

        String path = getString(R.string.uberutils_splashVideoPath);

        // An empty path fails at creation rather than leaving a blank screen with no completion
        // event.
        if (path == null || path.equals("")) {
            throw new RuntimeException("Missing or empty String attribute 'uberutils_splashVideoPath'");
        }

        // Start playing video
        splashVideo.setVideoPath(path);
        splashVideo.requestFocus();

        // When prepared, start playback
        splashVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // Playback starts only once the video is prepared.
                splashVideo.start();
            }
        });

        // After video completion, start the main activity
        splashVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // The main activity opens only when the video finishes; nothing else triggers it.
                startMainActivity();
            }
        });
    }
}
