package com.valrivio.snowreport;

import android.app.Activity;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start under Robolectric (not a test: run it with the README's start command). It
 * launches the launcher activity, does the host's part, and prints and saves each screen: a
 * first start (splash, onboarding, then home by Continue, and two resorts' reports) and a later
 * start (splash, home).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private int screens;

    @Test
    public void start() throws Exception {
        AppHost.ensureServer();
        AppHost.newProcess();
        Activity splash = show(AppHost.launch());
        AppHost.runServices();
        AppHost.idle(3000);
        Activity onboarding = show(AppHost.next());
        // The device is in Seattle.
        AppHost.setLocation(47.61, -122.33);
        AppHost.waitUntil(() -> !AppHost.describe(onboarding).contains("…"));
        // The nearest resorts become favourites, and their rows' stars turn on.
        AppHost.waitUntil(() -> "true".equals(((Pair<?, ?>) onboarding.findViewById(R.id.favorites_button).getTag()).second));
        show(onboarding);
        onboarding.findViewById(R.id.continue_btn).performClick();
        Activity home = AppHost.next();
        AppHost.waitUntil(() -> AppHost.describe(home).contains("\""));
        show(home);
        // A resort's report, as search and the map open it: a favourite (Whistler) and not (Vail).
        for (int resortId = 1; resortId <= 2; resortId++) {
            Activity detail = AppHost.open(ResortDetailActivity.startActivityIntent(home, resortId));
            AppHost.waitUntil(() -> AppHost.describe(detail).contains("\""));
            show(detail);
        }

        System.out.println("== A later start ==");
        show(AppHost.launch());
        AppHost.idle(3000);
        Activity later = AppHost.next();
        AppHost.waitUntil(() -> AppHost.describe(later).contains("\""));
        show(later);
    }

    private Activity show(Activity activity) throws Exception {
        File png = new File("target/screens/" + (++screens) + "-" + activity.getClass().getSimpleName() + ".png");
        AppHost.savePng(activity, png);
        System.out.println("Screen " + screens + ": " + AppHost.describe(activity) + " -> " + png);
        return activity;
    }
}
