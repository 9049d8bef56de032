/*
 * Receives this library's notification broadcasts and routes each one by its action to display,
 * open or dismiss handling. GcmMessageListenerService sends DISPLAY_ACTION here for remote
 * messages. Each handler loads NotificationState, adds a pending event, removes the schedule when
 * displaying, and saves it. Display then passes the payload to NotificationDisplayService when the
 * icon is valid, and open starts the target activity.
 */
package com.eldatec.libs.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.eldatec.libs.core.Logger;

/**
 * Notification broadcast receiver
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * Display action
     */
    static final String DISPLAY_ACTION = "com.eldatec.libs.notifications.action.DISPLAY";

    /**
     * Open action
     */
    static final String OPEN_ACTION = "com.eldatec.libs.notifications.action.OPEN";

    /**
     * Drawable constant
     */
    static final String DRAWABLE_CONSTANT = "drawable";

    /**
     * Dismiss action
     */
    static final String DISMISS_ACTION = "com.eldatec.libs.notifications.action.DISMISS";

    @Override
    public void onReceive(Context context, Intent intent) {
        // When no notification info can be built from the intent, no action runs and nothing is
        // recorded.
        NotificationInfo info = NotificationInfo.fromIntent(intent, context);
        if (info != null) {
            switch (intent.getAction()) {
                case DISPLAY_ACTION: display(context, info, intent); break;
                case OPEN_ACTION: open(context, info); break;
                case DISMISS_ACTION: dismiss(context, info); break;
                default: Logger.warn(this, "Unknown action: %s", intent.getAction());
            }
        } else {
            Logger.warn(this, "Null Notification info");
        }
    }


    private void display(Context context, @NonNull NotificationInfo info, Intent intent) {
        Logger.log(this, "Notification displayed: %s", info);
        // The icon is checked first, but the schedule removal and display event below are saved
        // either way, so an invalid icon still counts as displayed without being shown.
        boolean shouldShow = validateIcon(context, info);

        // Remove schedule, in case it's a remote notification, and record the display event
        NotificationState.load(context)
                .removeSchedule(info)
                .addPendingEvent(NotificationEvent.forDisplayEvent(info))
                .save();

        // Invoke service
        if (shouldShow) {
            Intent serviceIntent = new Intent(context, NotificationDisplayService.class);
            // Forwards the JSON extra as it arrived instead of serializing info again.
            serviceIntent.putExtra(NotificationInfo.TAG, intent.getStringExtra(NotificationInfo.TAG));
            NotificationDisplayService.enqueueWork(context, serviceIntent);
        }
    }

    /**
     * Checks if the resource assigned to a notification icon actually exists
     * @param context the current context
     * @param info info about the notification
     * @return true if the resource exists, false otherwise
     */
    private boolean validateIcon(Context context, NotificationInfo info) {
        // Any lookup failure, such as an id with no resource, is logged and yields false. A valid
        // id whose type is "layout" also yields false, because only the "drawable" type passes.
        boolean result = false;
        Resources r = context.getResources();
        try {
            r.getResourceName(info.getSmallIcon());
            String resource = r.getResourceTypeName(info.getSmallIcon());
            result = DRAWABLE_CONSTANT.equals(resource);
        } catch (Exception ex) {
            Logger.warn(this, ex.getMessage());

        }
        return result;
    }

    private void open(Context context, @NonNull NotificationInfo info) {
        Logger.log(this, "Notification opened: %s", info);

        // Record the open event
        NotificationState.load(context)
                .addPendingEvent(NotificationEvent.forOpenEvent(info))
                .save();

        // Get target
        String target;
        // The main flag takes precedence over any target activity name; GCM messages always set
        // it, so they open NotificationActivity.
        if (info.isTargetMain()) {
            target = NotificationActivity.class.getName();
        } else {
            target = info.getTargetActivity();
        }
        if (TextUtils.isEmpty(target)) {
            Logger.warn(this, "No target defined");
            return;
        } else {
            // Create intent & start activity
            Intent intent;
            try {
                // By this point the open event is already saved, so a target that cannot be loaded
                // still counts as opened.
                Class clazz = Class.forName(target);
                intent = new Intent(context, clazz);
            } catch (Exception e) {
                Logger.warn(this, "Unable to find target activity: " + target, e);
                return;
            }

            // NEW_TASK is needed to start an activity from a receiver's non-activity context.
            // setPackage limits the intent to this app.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(context.getPackageName());
            intent.putExtra(NotificationInfo.TAG, info.toJson(context));
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Logger.warn(this, "No suitable activity to open", e);
            }
        }
    }

    /**
     * Only records the event; nothing is cancelled or started.
     */
    private void dismiss(Context context, @NonNull NotificationInfo info) {
        Logger.log(this, "Notification dismissed: %s", info);
        // Record the dismiss event
        NotificationState.load(context)
                .addPendingEvent(NotificationEvent.forDismissEvent(info))
                .save();
    }
}
