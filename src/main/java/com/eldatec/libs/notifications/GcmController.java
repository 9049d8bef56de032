package com.eldatec.libs.notifications;

import android.content.Context;
import android.text.TextUtils;

import com.eldatec.libs.core.Logger;
import com.google.android.gms.iid.InstanceID;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registers this device for push messages: a GCM token for the config's sender id, then the
 * token under the user id on our push backend.
 */
public class GcmController {

    private static GcmController instance;

    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private GcmController(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GcmController getInstance(Context context) {
        if (instance == null) {
            instance = new GcmController(context);
        }
        return instance;
    }

    /**
     * Runs off the main thread; each step is skipped when the state shows it done.
     */
    public void requestRegistration() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                NotificationState state = NotificationState.load(context);
                NotificationConfig config = state.getConfig();
                try {
                    if (!state.isRegisteredOnGoogle()) {
                        String token = InstanceID.getInstance(context).getToken(config.getGcmProjectNumber(), "GCM");
                        state.setGcmToken(token).save();
                    }
                    String userId = state.getUserId();
                    if (!state.isRegisteredOnTfg() && !TextUtils.isEmpty(userId)
                            && NotificationApi.register(userId, state.getGcmToken(), state.getOptOuts(),
                            config.getGcmAppName(), context, state.isDebug())) {
                        // Counts only for the user it was sent for: a user switch meanwhile has
                        // queued its own registration.
                        synchronized (state) {
                            if (userId.equals(state.getUserId())) {
                                state.setRegisteredOnTfg(System.currentTimeMillis()).save();
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.warn(GcmController.this, "Push registration failed", e);
                }
            }
        });
    }
}
