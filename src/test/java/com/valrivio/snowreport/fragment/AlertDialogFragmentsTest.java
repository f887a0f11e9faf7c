/*
 * Robolectric tests for two dialogs. The location test enables every location provider, builds an
 * onboarding activity, then disables them and reads the fragment tagged "dialog". Its positive
 * button must open the location settings, and a second onboarding must show no dialog. Each
 * onboarding controller is kept so that @After can pause it. The network test clears the active
 * network, opens home, calls NoNetworkDialogFragment.showDialog, and checks that exactly one such
 * fragment exists, with the right title and message, and that its negative button closes it.
 */
package com.valrivio.snowreport.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.valrivio.snowreport.AppHost;
import com.valrivio.snowreport.FavoriteResortsActivity;
import com.valrivio.snowreport.OnboardingActivity;
import com.valrivio.snowreport.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 21: the location-settings dialog and the no-network dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogFragmentsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<OnboardingActivity>> onboardings = new ArrayList<>();

    /**
     * Leaves the onboarding screens: their location timeout (20 s, on a timer thread) would
     * otherwise post to the main looper during a later test.
     */
    @After
    public void leaveOnboarding() {
        for (ActivityController<OnboardingActivity> onboarding : onboardings) {
            // Pausing is all leaveOnboarding does; the activities are not destroyed.
            onboarding.pause();
        }
    }

    @Test
    public void locationDialogOpensSettingsAndIsNotShownAgain() throws Exception {
        AppHost.ensureServer();
        AlertDialog dialog = turnLocationOffDuringOnboarding();
        assertEquals(app.getString(R.string.location_services_turned_off), title(dialog));
        // The positive button leads to the location settings screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's queued work so the dismissal takes effect before it is checked.
        AppHost.idle(0);
        assertFalse(dialog.isShowing());
        // The started activity is read from the application's shadow, which records each
        // startActivity.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // A second onboarding finds no fragment under "dialog", so the helper returns null.
        assertNull(turnLocationOffDuringOnboarding());
    }

    @Test
    public void noNetworkDialogShowsOnce() throws Exception {
        // A null active network makes the device look offline to the app.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        FragmentActivity home = (FragmentActivity) AppHost.open(FavoriteResortsActivity.getIntentStartMe(app));
        // The count below checks the fragment manager holds just one NoNetworkDialogFragment after
        // this call.
        NoNetworkDialogFragment.showDialog(home.getSupportFragmentManager(), R.string.no_internet_connection_found,
                R.string.network_fail_message);
        List<DialogFragment> shown = new ArrayList<>();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NoNetworkDialogFragment) {
                shown.add((DialogFragment) fragment);
            }
        }
        assertEquals(1, shown.size());
        AlertDialog dialog = (AlertDialog) shown.get(0).getDialog();
        assertEquals(app.getString(R.string.no_internet_connection_found), title(dialog));
        assertEquals(app.getString(R.string.network_fail_message), shadowOf(dialog).getMessage().toString());
        // The negative button closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(0);
        assertFalse(dialog.isShowing());
    }

    /** Opens onboarding with location on, turns it off, and returns the dialog shown, if any. */
    private AlertDialog turnLocationOffDuringOnboarding() throws Exception {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Providers start enabled, so the later change is a switch from on to off.
        setProvidersEnabled(manager, true);
        // setup() takes the activity through create, start and resume.
        ActivityController<OnboardingActivity> controller = Robolectric.buildActivity(OnboardingActivity.class).setup();
        onboardings.add(controller);
        FragmentActivity onboarding = controller.get();
        // Lets the onboarding's startup work run before location is turned off.
        AppHost.idle(0);
        setProvidersEnabled(manager, false);
        // Runs the activity's reaction to the providers being disabled.
        AppHost.idle(0);
        LocationAlertDialogFragment fragment =
                (LocationAlertDialogFragment) onboarding.getSupportFragmentManager().findFragmentByTag("dialog");
        // Null when no fragment is tagged "dialog"; the second check of the location test depends
        // on this.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private static void setProvidersEnabled(LocationManager manager, boolean enabled) {
        // Every provider the manager knows, so no enabled provider is left behind.
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).setProviderEnabled(provider, enabled);
        }
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }
}
