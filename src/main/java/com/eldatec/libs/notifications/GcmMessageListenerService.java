package com.eldatec.libs.notifications;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.eldatec.libs.core.Logger;

/**
 * GCM message listener service
 */
@SuppressWarnings("unused")
public class GcmMessageListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Any exception, such as a malformed payload, drops the message without a notification;
        // it is logged as a warning.
        try {
            Logger.log(this, "GCM message received; from=%s, data=%s", from, data);

            // Check that config allows remote notifications.
            NotificationState state = NotificationState.load(this);
            NotificationConfig config = state.getConfig();
            // No saved config means the feature was never enabled, as does a config with the
            // feature or remote flag off.
            if (config == null || !config.shouldShowRemoteNotifications()) {
                Logger.warn(this, "Won't show remote notification: feature disabled");
                return;
            }

            // Extract title & body from payload.
            String title = null, body = null;
            // A "title" key takes precedence over "notification". The body falls back from
            // subtitle to body to the title itself.
            if (data.containsKey("title")) { // Simple (iOS style) payload
                title = data.getString("title");
                if (data.containsKey("subtitle")) {
                    body = data.getString("subtitle");
                } else if (data.containsKey("body")) {
                    body = data.getString("body");
                } else {
                    body = title;
                }
            } else if (data.containsKey("notification")){ // Advanced payload as data key-values (for Firebase console).
                // If neither key is present, title and body both stay null.
                title = data.getBundle("notification").getString("title");
                body = data.getBundle("notification").getString("body");
            }

            // Build notification and queue for display.
            NotificationInfo notification = new NotificationInfo()
                    .withSmallIcon(config.getDefaultIcon())
                    .withTitle(title)
                    .withText(body)
                    .withRemote(true)
                    .withTargetMain(true);
            notification.prepareForDisplay(state);

            Intent intent = new Intent(NotificationBroadcastReceiver.DISPLAY_ACTION);
            // The explicit class delivers the broadcast only to this app's receiver.
            intent.setClass(this, NotificationBroadcastReceiver.class);
            // This is the same extra key that the receiver forwards to the display service.
            intent.putExtra(NotificationInfo.TAG, notification.toJson(this));
            sendBroadcast(intent);
        } catch (Exception e) {
            Logger.warn(this, "Couldn't show remote notification", e);
        }
    }
}
