/*
 * Builds and posts one Android notification per unit of queued work from the NotificationInfo
 * carried in the intent. It creates the channel if needed and sets the optional parts only when
 * they have values. It fetches pictures over the network on the worker thread, and fills custom
 * layouts from the info's properties. After posting, it updates the launcher badge and can briefly
 * turn the screen on. Taps and dismissals return to NotificationBroadcastReceiver through pending
 * intents that carry the info as JSON.
 */
package com.eldatec.libs.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.secnet.client.HttpRequest;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Posts the Android notification described by the NotificationInfo extra of its work.
 */
public class NotificationDisplayService extends JobIntentService {

    /**
     * JobIntentService needs the same job id on every enqueue for this service class.
     */
    private static final int JOB_ID = 1000;
    /**
     * Used when the info names no channel; the id also serves as the channel's visible name.
     */
    private static final String DEFAULT_CHANNEL = "default";

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, NotificationDisplayService.class, JOB_ID, work);
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        // A null here means the intent had no usable info, and nothing is posted.
        NotificationInfo info = NotificationInfo.fromIntent(intent, this);
        if (info == null) {
            Logger.warn(this, "Null Notification info");
            return;
        }

        android.app.NotificationManager system = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channel = info.getChannelID() != null ? info.getChannelID() : DEFAULT_CHANNEL;
        // Channels exist only from Android O; on older versions the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (system.getNotificationChannel(channel) == null) {
                system.createNotificationChannel(new NotificationChannel(channel, channel, android.app.NotificationManager.IMPORTANCE_DEFAULT));
            }
        }

        // The ticker falls back to the content text when the info gives none.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(info.getSmallIcon())
                .setContentTitle(info.getTitle())
                .setContentText(info.getText())
                .setTicker(info.getTicker() != null ? info.getTicker() : info.getText())
                .setPriority(info.getPriority())
                .setVisibility(info.getVisibility())
                .setAutoCancel(info.isAutoCancel())
                .setGroup(info.getGroup())
                .setContentIntent(actionIntent(info, NotificationBroadcastReceiver.OPEN_ACTION))
                .setDeleteIntent(actionIntent(info, NotificationBroadcastReceiver.DISMISS_ACTION));
        // For each optional part, 0 or null means it is not set: large icon 0, colour null and
        // light colour 0 each leave the builder's default in place.
        if (info.getLargeIcon() != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), info.getLargeIcon()));
        }
        if (info.getColorArgb() != null) {
            builder.setColor(info.getColorArgb());
        }
        if (info.getLightColorArgb() != 0) {
            builder.setLights(info.getLightColorArgb(), info.getLightOnMs(), info.getLightOffMs());
        }
        if (info.getVibrationPattern() != null) {
            builder.setVibrate(info.getVibrationPattern());
        }
        if (info.isSoundEnabled()) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }

        // A non-zero resource picture takes precedence over the URL. When there is no resource and
        // the URL is null or empty, download returns null, so no big-picture style is set.
        Bitmap picture = info.getBigPicture() != null && info.getBigPicture() != 0
                ? BitmapFactory.decodeResource(getResources(), info.getBigPicture())
                : download(info.getBigPictureUrl());
        if (picture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(picture)
                    .setBigContentTitle(info.getBigPictureTitle())
                    .setSummaryText(info.getBigPictureText()));
        }

        CustomNotification custom = info.getCustomNotification();
        if (custom != null) {
            builder.setCustomContentView(remoteViews(custom, custom.getRemoteViewId()));
            // The expanded layout is optional and is set only when its id is non-zero.
            if (custom.getBigRemoteViewId() != 0) {
                builder.setCustomBigContentView(remoteViews(custom, custom.getBigRemoteViewId()));
            }
        }

        // Posting with the same id as an earlier notification replaces it instead of adding a new
        // one.
        NotificationManagerCompat.from(this).notify(info.getId(), builder.build());
        Logger.log(this, "Notification posted: %s", info);

        // getActiveNotifications exists only from API 23. The count includes the notification just
        // posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ShortcutBadger.applyCount(this, system.getActiveNotifications().length);
        }
        if (info.shouldWakeUp()) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // The timed acquire releases the lock by itself after 5 seconds, so no release call is
            // needed.
            powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "notifications:display")
                    .acquire(5000);
        }
    }

    /**
     * The request code is the notification id, and FLAG_UPDATE_CURRENT replaces the extras of an
     * existing pending intent with the same id. The open and dismiss intents differ by action, so
     * they stay separate pending intents.
     */
    private PendingIntent actionIntent(NotificationInfo info, String action) {
        Intent intent = new Intent(this, NotificationBroadcastReceiver.class);
        intent.setAction(action);
        intent.putExtra(NotificationInfo.TAG, info.toJson(this));
        return PendingIntent.getBroadcast(this, info.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the layout from the given package, then applies each property in list order. A cast
     * fails with ClassCastException if a property's data does not match its type.
     */
    private RemoteViews remoteViews(CustomNotification custom, int layoutId) {
        RemoteViews views = new RemoteViews(custom.getPackageName(), layoutId);
        for (NotificationProperty property : custom.getProperties()) {
            // Numbers come back from the JSON extra as Double.
            Object data = property.getData();
            switch (property.getType()) {
                case SET_TEXT:
                    views.setTextViewText(property.getViewId(), (String) data);
                    break;
                case SET_TEXT_COLOR:
                    // A colour stored as 4.27819008E9 in JSON arrives as that Double, and intValue
                    // turns it back into an int.
                    views.setTextColor(property.getViewId(), ((Number) data).intValue());
                    break;
                case SET_TEXT_SIZE:
                    views.setTextViewTextSize(property.getViewId(), TypedValue.COMPLEX_UNIT_SP, ((Number) data).floatValue());
                    break;
                case IMAGE_VIEW_RESOURCE:
                    views.setImageViewResource(property.getViewId(), ((Number) data).intValue());
                    break;
                case IMAGE_VIEW_URL:
                    // When the download fails, the view keeps the image from its layout.
                    Bitmap bitmap = download((String) data);
                    if (bitmap != null) {
                        views.setImageViewBitmap(property.getViewId(), bitmap);
                    }
                    break;
            }
        }
        return views;
    }

    /**
     * Runs synchronously on the calling thread. It yields null for an empty URL, an empty body or
     * bytes that BitmapFactory can't decode.
     */
    private Bitmap download(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        byte[] bytes = HttpRequest.create(this).withUrl(url).get().getRawBody();
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
