/*
 * Starts the landing-page activity with a local server URL as its intent data and checks that the
 * WebView loaded exactly that URL. It then presses the action bar's home item and checks that the
 * next activity started is the favourites home screen.
 */
package com.valrivio.snowreport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 22: the landing page shows the URL that it is started with, and Up opens its parent.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomLandingPageActivityTest {

    @Test
    public void showsItsUrlAndGoesUpToHome() throws Exception {
        String url = "http://localhost:" + AppHost.SERVER_PORT + "/landing/spring-pass.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomLandingPageActivity.class)
                .setData(Uri.parse(url));
        Activity page = AppHost.open(intent);
        // The WebView is taken as child 0 of the content frame, so the activity must put it first
        // in its content view for this cast to hold.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        shadowOf(page).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FavoriteResortsActivity.class.getName(), up.getComponent().getClassName());
    }
}
