/*
 * Builds and starts the intents the app uses to hand off to other apps: the mobile website, the
 * store locator, the flagship shopping app or its store listing, email, SMS and plain-text
 * sharing. It can also relaunch SplashActivity. Launches aimed at the flagship app first check
 * that its package is installed and that the action resolves to an activity inside that package.
 * Otherwise they fall back to a browser page, an explicit launcher component or the store listing.
 * Only the store-listing launch catches ActivityNotFoundException; the other methods let it reach
 * the caller.
 */
package com.valrivio.snowreport.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.valrivio.snowreport.SplashActivity;

import java.util.List;

public final class LauncherUtils
{
    /**
     * Store listing opened through the market: scheme when the flagship app is not installed.
     */
    private static final String REI_FLAGSHIP_PLAY_STORE_URI =
            "market://details?id=com.lanvenix.rei";

    /**
     * Package name used both for the installation check and to decide whether the custom actions
     * resolve to the flagship app.
     */
    private static final String REI_FLAGSHIP_PACKAGE_NAME = "com.lanvenix.rei";

    private static final String ACTION_SHOP_HOME = "com.lanvenix.rei.SHOP_HOME";

    /**
     * Explicit activity started when the SHOP_HOME action does not resolve to the flagship
     * package.
     */
    private static final String REI_FLAGSHIP_LAUNCH_ACTIVITY = "com.lanvenix.rei.activity.ShopHomeActivity";

    private static final String ACTION_STORE_SEARCH = "com.lanvenix.rei.STORE_SEARCH";

    private static final String REI_MOBILE_STORE_LOCATOR_URI = "http://m.shop.example/mt/www.shop.example/map/store?un_jtt_v_store=y";

    private static final String REI_MOBILE_SITE_URI = "http://m.shop.example";

    private static final String EXTRA_SMS_BODY = "sms_body";

    private static final String TYPE_TEXT_PLAIN = "text/plain";

    private static final String TYPE_MESSAGE_RFC822 = "message/rfc822";

    private static final String TYPE_MMS_SMS = "vnd.android-dir/mms-sms";

    private LauncherUtils()
    {
        // do nothing here - utility class.
    }

    public static void launchReiWebsite(Context context)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(REI_MOBILE_SITE_URI));
        context.startActivity(browserIntent);
    }

    public static void launchStoreLocator(Context context)
    {
        // The deep link is tried first; the mobile store locator page opens in a browser only when
        // it returns false.
        if (!launchFlagshipStoreLocatorDeepLinkIfPossible(context))
        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(REI_MOBILE_STORE_LOCATOR_URI));
            context.startActivity(browserIntent);
        }
    }

    // pop self to a new task
    public static void launchSelf(Context context)
    {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.setClass(context, SplashActivity.class);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK allows starting from a context that is not an Activity; SINGLE_TOP reuses the
        // splash activity if it is already on top of the task instead of stacking a copy.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.startActivity(mainIntent);
    }

    /**
     * Launches into the flagship app if installed, otherwise launches into the play store.
     */
    public static void launchReiFlagshipApp(Context context)
    {

        // Three outcomes: installed and SHOP_HOME resolves to the flagship, so that action starts;
        // installed but it does not resolve, so the named launch activity starts directly; not
        // installed, so the store listing opens.
        PackageManager pkgMgr = context.getPackageManager();

        if (reiFlagshipAppInstalled(pkgMgr))
        {
            Intent launchIntent = new Intent(ACTION_SHOP_HOME);

            // Confirm the intent can be handled.
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;

            if (canHandleIntentAction(pkgMgr, launchIntent, PackageManager.MATCH_DEFAULT_ONLY))
            {
                // NEW_TASK and CLEAR_TOP start the flagship in its own task and clear any
                // activities above the target if it is already running there.
                launchIntent.addFlags(flags);
                context.startActivity(launchIntent);
            }
            else
            {
                // Fall back to the launcher activity...
                Intent intent = new Intent(Intent.CATEGORY_LAUNCHER);
                ComponentName cn =
                        new ComponentName(REI_FLAGSHIP_PACKAGE_NAME, REI_FLAGSHIP_LAUNCH_ACTIVITY);
                intent.setComponent(cn);
                intent.addFlags(flags);
                context.startActivity(intent);
            }

        }
        else
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(REI_FLAGSHIP_PLAY_STORE_URI));
            try
            {
                context.startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                // Nothing on this device handles market: URIs, so nothing opens.
            }
        }
    }

    /**
     * Launches into the Store Locator of the flagship app if installed.
     *
     * @return <code>true</code> if the flagship deep linked into the store locator.
     */
    public static boolean launchFlagshipStoreLocatorDeepLinkIfPossible(Context context)
    {
        // True only when the flagship app is installed and STORE_SEARCH resolves to it; false
        // means nothing was started, which launchStoreLocator relies on to open the browser
        // instead.
        boolean launched;

        PackageManager pkgMgr = context.getPackageManager();

        if (reiFlagshipAppInstalled(pkgMgr))
        {
            Intent launchIntent = new Intent(ACTION_STORE_SEARCH);

            // Confirm the intent can be handled.
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;

            if (canHandleIntentAction(pkgMgr, launchIntent, PackageManager.MATCH_DEFAULT_ONLY))
            {
                launchIntent.addFlags(flags);
                context.startActivity(launchIntent);
                launched = true;
            }
            else
            {
                launched = false;
            }
        }
        else
        {
            launched = false;
        }

        return launched;
    }

    public static void startEmailActivity(Context context, String recipients[], String emailBody,
            String emailSubject)
    {
        Intent emailActivity = new Intent(Intent.ACTION_SEND);

        emailActivity.putExtra(Intent.EXTRA_EMAIL, recipients);
        emailActivity.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        // message/rfc822 narrows the matching apps to those that handle email messages;
        // startActivity throws ActivityNotFoundException when there are none.
        emailActivity.setType(TYPE_MESSAGE_RFC822);
        emailActivity.putExtra(Intent.EXTRA_TEXT, emailBody);

        context.startActivity(emailActivity);
    }

    /**
     * Will launch the sms app with the text as a preset message. User can change the recipient and
     * text message before sending.
     *
     * @param context
     * @param textMessage The text the sms message will contain.
     */
    @Deprecated
    public static void startTextActivity(Context context, String textMessage)
    {
        // ACTION_VIEW with the mms-sms directory type targets the messaging app, and the sms_body
        // extra carries the prefilled text.
        Intent smsActivity = new Intent(Intent.ACTION_VIEW);

        smsActivity.addCategory(Intent.CATEGORY_DEFAULT);
        smsActivity.setType(TYPE_MMS_SMS);
        smsActivity.putExtra(EXTRA_SMS_BODY, textMessage);

        context.startActivity(smsActivity);
    }

    public static void startShareActivity(Context context, String subject, String text)
    {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        // text/plain lets any app that accepts shared text receive the subject and text; no
        // chooser is forced, so a default handler may open directly.
        shareIntent.setType(TYPE_TEXT_PLAIN);

        context.startActivity(shareIntent);
    }

    private static boolean canHandleIntentAction(PackageManager pkgMgr, Intent launchIntent,
            int flags)
    {
        boolean canHandle = false;

        // MATCH_DEFAULT_ONLY limits results to activities declaring CATEGORY_DEFAULT, which are
        // the ones an implicit startActivity can reach.
        List<ResolveInfo> resolveInfos = pkgMgr.queryIntentActivities(launchIntent, flags);

        for (ResolveInfo resolveInfo : resolveInfos)
        {
            // Only a match inside the flagship package counts, so another app declaring the same
            // action does not make this true; an empty list returns false.
            if (resolveInfo.activityInfo.packageName.equals(REI_FLAGSHIP_PACKAGE_NAME))
            {
                canHandle = true;
                break;
            }
        }

        return canHandle;
    }

    private static boolean reiFlagshipAppInstalled(PackageManager pkgMgr)
    {
        int flags = PackageManager.GET_META_DATA;

        // Walks every installed application and stops at the first whose package name equals the
        // flagship's.
        List<ApplicationInfo> apps = pkgMgr.getInstalledApplications(flags);

        for (ApplicationInfo app : apps)
        {
            if (app.packageName.equals(REI_FLAGSHIP_PACKAGE_NAME))
            {
                return true;
            }
        }

        return false;
    }
}
