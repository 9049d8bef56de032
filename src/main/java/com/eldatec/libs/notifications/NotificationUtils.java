/*
 * Reports whether the user currently lets this app post notifications, using the support-library
 * check.
 */
package com.eldatec.libs.notifications;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationUtils {

    /**
     * Whether the user allows this app's notifications.
     */
    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
