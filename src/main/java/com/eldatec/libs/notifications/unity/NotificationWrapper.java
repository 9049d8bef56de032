/*
 * Exposes static entry points, taking plain strings and numbers, that front one shared
 * NotificationManager. Init builds that manager once and stores the application context. The
 * manager gets analytics and remote config from their wrappers, plus a default config with the
 * sender id, app name and an icon drawable looked up by name. Each display method packs its
 * arguments into a NotificationInfo and passes it to notify on the manager. The local-picture and
 * custom variants first resolve a drawable or parse JSON through the stored context. Init must run
 * before any call except Clear.
 */
package com.eldatec.libs.notifications.unity;

import android.content.Context;
import android.content.res.Resources;

import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.notifications.NotificationConfig;
import com.eldatec.libs.notifications.NotificationInfo;
import com.eldatec.libs.notifications.NotificationManager;
import com.eldatec.libs.remoteconfig.unity.RemoteConfigWrapper;

import java.util.Map;

public class NotificationWrapper
{
    private static final String DEFAULT_ICON = "notification_icon";
    /**
     * Set by Init and read by getLocalPictureId and the custom-notification parser, so both depend
     * on Init having run.
     */
    private static Context context;

    /**
     * Null until Init runs; once set, later Init calls leave it, and their arguments, untouched.
     */
    public static NotificationManager instance;

    public static void Init(Context context, String cloudAppName, String cloudSenderId, boolean debug)
    {
        if (instance != null)
        {
            // A repeat call only logs, so a different sender id, app name or debug flag passed
            // later has no effect.
            Logger.warn(NotificationWrapper.class, "Already initialized");
        }
        else
        {
            if (debug)
            {
                // Logging is only switched on here, never off, so passing debug as false keeps
                // whatever state Logger already has.
                Logger.setEnabled(true);
            }

            // Keeps the application-level context rather than the one passed in.
            NotificationWrapper.context = context.getApplicationContext();

            // Notifications start enabled with remote config off; the icon is resolved through the
            // caller's context argument, not the stored field.
            instance = NotificationManager
                    .init(context)
                    .withAnalyticsManager(AnalyticsWrapper.instance)
                    .withRemoteConfig(RemoteConfigWrapper.instance)
                    .withDefaultConfig(new NotificationConfig()
                        .setEnabled(true)
                        .setRemoteEnabled(false)
                        .setDefaultIcon(findNotificationIcon(context))
                        .setGcmProjectNumber(cloudSenderId)
                        .setGcmAppName(cloudAppName))
                    .withDebug(debug)
                    .build();
        }
    }

    public static void EnablePush(String userId, String[] optOuts)
    {
        // Like the other display and push calls, this dereferences instance directly, so calling
        // it before Init throws a NullPointerException.
        instance.enablePush(userId, optOuts);
    }

    public static void EnablePush(String userId)
    {
        instance.enablePush(userId);
    }

    public static void DisplayLater(String code, String text, int delayInSeconds)
    {
        instance.notify(new NotificationInfo()
                .withCode(code)
                .withText(text)
                .withDelayInSeconds(delayInSeconds));
    }

    public static void DisplayLater(String code, String title, String text, int delayInSeconds)
    {
        instance.notify(new NotificationInfo()
                .withCode(code)
                .withTitle(title)
                .withText(text)
                .withDelayInSeconds(delayInSeconds));
    }

    public static void DisplayLaterWithUrlPicture(String code, String title, String text, int delayInSeconds,
                                                  String picUrl, String picTitle, String picText)
    {
        instance.notify(new NotificationInfo()
                .withCode(code)
                .withTitle(title)
                .withText(text)
                .withDelayInSeconds(delayInSeconds)
                .withBigPictureTitle(picTitle)
                .withBigPictureText(picText)
                .withBigPictureUrl(picUrl));
    }

    public static void DisplayLaterWithLocalPicture(String code, String title, String text, int delayInSeconds,
                                                    String picName, String picTitle, String picText)
    {
        // A name with no matching drawable yields 0, which getLocalPictureId logs, and that 0 is
        // still passed to withBigPicture.
        int pictureId = getLocalPictureId(picName);

        instance.notify(new NotificationInfo()
                .withCode(code)
                .withTitle(title)
                .withText(text)
                .withDelayInSeconds(delayInSeconds)
                .withBigPictureTitle(picTitle)
                .withBigPictureText(picText)
                .withBigPicture(pictureId));
    }

    public static void DisplayLaterWithCustomNotification(String unityJson)
    {
        // The parsed JSON supplies the notification body, the tag used as the code, and the delay.
        UnityCustomNotification unityCustom = UnityCustomNotification.fromJson(unityJson, context);

        instance.notify(new NotificationInfo()
                .withCustomNotification(unityCustom.getCustomNotification())
                .withCode(unityCustom.getTag())
                .withDelayInSeconds(unityCustom.getDelayInSeconds()));
    }

    public static void Clear()
    {
        // This is the only entry point that checks for a missing manager; before Init it does
        // nothing.
        if (instance != null)
        {
            instance.clear();
        }
    }

    public static void SendPush(String to, String command, Map<String, String> params)
    {
        instance.sendPush(to, command, params);
    }

    private static int findNotificationIcon(Context context)
    {
        Resources res = context.getResources();
        String packageName = context.getPackageName();

        // getIdentifier returns 0 when no drawable of that name exists in the app package; for
        // example, an app shipping res/drawable/notification_icon.png gets that drawable's id.
        int resId = res.getIdentifier(DEFAULT_ICON, "drawable", packageName);

        // Fall back to the bundled icon when the app provides no notification_icon drawable
        if (resId == 0)
        {
            resId = R.drawable.ic_info_outline_white_18dp;
        }

        return resId;
    }

    /**
     * Looks up a drawable by resource name in the app package through the stored context, and
     * returns 0 after logging when none matches.
     */
    private static int getLocalPictureId(String picName)
    {
        Resources res = context.getResources();
        String packageName = context.getPackageName();

        int resId = res.getIdentifier(picName, "drawable", packageName);

        if (resId == 0)
        {
            Logger.log(NotificationWrapper.class, "Picture [%s] not found", picName);
        }

        return resId;
    }
}
