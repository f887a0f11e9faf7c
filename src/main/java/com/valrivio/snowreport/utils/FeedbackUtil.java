/*
 * Opens the user's email app with a prefilled feedback message. The subject and body are built
 * from the package's version name, the Android release and a stored notification id, then handed
 * to LauncherUtils.startEmailActivity. If no app can take the email, a short toast is shown
 * instead.
 */
package com.valrivio.snowreport.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.valrivio.snowreport.R;
import com.lanvenix.uberutils.UberLog;

public final class FeedbackUtil
{
    /**
     * Sole address placed in the To field of every feedback email.
     */
    private static final String FEEDBACK_RECIPIENT = "feedback@app.example";
    private static final String LOG_TAG = FeedbackUtil.class.getSimpleName();

    private FeedbackUtil()
    {
        // do nothing. utility class.
    }

    public static void startFeedbackActivity(Context context)
    {
        String recipients[] = new String[] { FEEDBACK_RECIPIENT };
        String text = createEmailMessage(context);
        String subject = createEmailSubject(context);

        try
        {
            LauncherUtils.startEmailActivity(context, recipients, text, subject);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(context, R.string.feedback_activity_not_found,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private static String createEmailMessage(Context context)
    {
        StringBuilder builder = new StringBuilder("\n\n\n"); // add a couple empty lines for the
                                                             // compose window

        builder.append("App Name: Snow Report");

        try
        {
            // If the package lookup fails, the version line is left out and the rest of the body
            // is still built.
            String versionName =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

            builder.append("\nApp Version: ").append(versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            UberLog.w(LOG_TAG, e.getMessage(), e);
            Crittercism.logHandledException(e);
        }

        // device stuff
        builder.append("\nPlatform: Android ").append(android.os.Build.VERSION.RELEASE);

        // Read from a private preferences file; when no id is stored, an empty value follows "nId:
        // ".
        String notificationId =
                context.getSharedPreferences("c2dmRegistrationPreferences", Context.MODE_PRIVATE).getString(
                        "c2dmRegistrationPreferenceIdKey", "");

        builder.append("\nnId: ").append(notificationId);

        return builder.toString();
    }

    private static String createEmailSubject(Context context)
    {
        StringBuilder builder = new StringBuilder("Snow Report - Feedback ");

        builder.append("(Acme Snow Report, ");
        try
        {
            // The version and its trailing ", " are appended together, so a failed lookup drops
            // both and the subject goes straight from the fixed label to "Android, " and the
            // release, still well formed.
            builder.append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName
                    + ", ");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            UberLog.w(LOG_TAG, e.getMessage(), e);
            Crittercism.logHandledException(e);
        }
        builder.append("Android, ").append(android.os.Build.VERSION.RELEASE).append(")");

        return builder.toString();
    }

}
