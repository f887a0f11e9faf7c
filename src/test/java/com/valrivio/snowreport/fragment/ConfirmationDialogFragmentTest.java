/*
 * Tests home's first-launch prompt, which is found under the fragment tag "dialog" on a fresh
 * process. answerPrompt opens home, clicks the given button and idles the looper. After Allow,
 * push must be on and a reopened home must show no prompt. Clearing appStatePreferences makes the
 * prompt appear again, and Don't allow must turn push off.
 */
package com.valrivio.snowreport.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.urbanairship.push.PushManager;
import com.valrivio.snowreport.AppHost;
import com.valrivio.snowreport.FavoriteResortsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 16: home's first-launch prompt turns push on (Allow) or off (Don't allow), once.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmationDialogFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.ensureServer();
        AppHost.newProcess();
    }

    @Test
    public void promptAnswerTurnsPushOnOrOff() throws Exception {
        answerPrompt(DialogInterface.BUTTON_POSITIVE);
        assertTrue(PushManager.shared().isPushEnabled());
        // Once answered, a reopened home has no fragment under "dialog".
        assertNull(openHome().getSupportFragmentManager().findFragmentByTag("dialog"));

        // A new install asks again.
        app.getSharedPreferences("appStatePreferences", 0).edit().clear().commit();
        // The cleared preferences bring the prompt back; answering it would throw if it were
        // missing.
        answerPrompt(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(PushManager.shared().isPushEnabled());
    }

    private FragmentActivity openHome() throws Exception {
        return (FragmentActivity) AppHost.open(FavoriteResortsActivity.getIntentStartMe(app));
    }

    private void answerPrompt(int button) throws Exception {
        // When no prompt is shown the cast gives null and getDialog throws, so the test fails.
        DialogFragment prompt = (DialogFragment) openHome().getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) prompt.getDialog()).getButton(button).performClick();
        // Runs the click's queued work before push state is read.
        AppHost.idle(0);
    }
}
