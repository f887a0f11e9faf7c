/*
 * Tests the two splash screens. The image screen shows the next image of uberutils_splashImageIds
 * on each launch and, after uberutils_splashImageDelay on the main looper, opens the app. The
 * video screen plays uberutils_splashVideoPath and opens the app when the video completes.
 * assertOpensTheApp checks in both cases that SplashActivity was started and that the splash is
 * finishing.
 */
package com.lanvenix.uberutils.splashscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.res.TypedArray;
import android.widget.ImageView;
import android.widget.VideoView;

import com.lanvenix.uberutils.R;
import com.valrivio.snowreport.AppHost;
import com.valrivio.snowreport.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Job 30: the image and video splash screens, each then opening the app's activity that
 * uberutils_afterSplashActivityPackage and uberutils_afterSplashActivityName name.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void imageSplashShowsTheNextImageEachLaunchForItsDelay() {
        TypedArray images = app.getResources().obtainTypedArray(R.array.uberutils_splashImageIds);
        int delay = app.getResources().getInteger(R.integer.uberutils_splashImageDelay);
        // Runs one launch more than there are images, so the last launch wraps around; with 3
        // images the launches show images 0, 1, 2, 0.
        for (int launch = 0; launch <= images.length(); launch++) {
            ActivityController<ImageSplashScreenActivity> splash =
                    Robolectric.buildActivity(ImageSplashScreenActivity.class).setup();
            ImageView image = splash.get().findViewById(R.id.splashImage);
            assertEquals(images.getResourceId(launch % images.length(), 0),
                    shadowOf(image.getDrawable()).getCreatedFromResId());
            // Nothing has started 100 ms before the delay ends; the remaining 100 ms starts the
            // app.
            AppHost.idle(delay - 100);
            assertNull(shadowOf(app).getNextStartedActivity());
            AppHost.idle(100);
            assertOpensTheApp(splash.get());
            // Destroys the screen so the next launch is a new activity.
            splash.pause().stop().destroy();
        }

        // Left before its delay, it opens nothing; back on it, it waits its delay again.
        ActivityController<ImageSplashScreenActivity> left =
                Robolectric.buildActivity(ImageSplashScreenActivity.class).setup().pause().stop();
        // A screen stopped before its delay opens nothing, even after a full delay.
        AppHost.idle(delay);
        assertNull(shadowOf(app).getNextStartedActivity());
        left.restart().start().resume();
        // After the restart the screen waits a full delay again before opening the app.
        AppHost.idle(delay);
        assertOpensTheApp(left.get());
    }

    @Test
    public void videoSplashPlaysItsVideoThenOpensTheApp() {
        Activity splash = Robolectric.buildActivity(VideoSplashScreenActivity.class).setup().get();
        VideoView video = splash.findViewById(R.id.splashVideo);
        ShadowVideoView player = shadowOf(video);
        assertEquals(app.getString(R.string.uberutils_splashVideoPath), player.getVideoPath());
        // The test calls the prepared listener itself, with a null player, and playback then
        // starts.
        player.getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Completing the video is what opens the app.
        player.getOnCompletionListener().onCompletion(null);
        assertOpensTheApp(splash);
    }

    private void assertOpensTheApp(Activity splash) {
        // Checks both the started component and that the splash finishes itself.
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
