/*
 * Coordinates the notification module: it validates notification requests, then either broadcasts
 * a display intent to NotificationBroadcastReceiver at once or arms alarms that deliver the same
 * intent later, keeping scheduled entries in the shared, persisted NotificationState. The
 * constructor stores itself as the static instance, sends analytics events queued in state,
 * reports changes of the notification permission toggle, clears shown notifications, badge and all
 * schedules, then applies the remote config and applies it again each time a remote config update
 * finishes. Applying a config cancels retention schedules and, when enabled, schedules them anew
 * and requests GCM registration. A listener sends queued events whenever the state reports a newly
 * added one.
 */
package com.eldatec.libs.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.EventListener;
import com.eldatec.libs.core.EventManager;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.UpdateListener;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationManager {
    static final String PREFS_NAME = "NotificationManager";

    /**
     * Also used by NotificationState to write itself to preferences and to deep-copy scheduled
     * entries.
     */
    static final Gson GSON = new Gson();
    /**
     * Tags retention notifications so setConfig can cancel exactly those alarms before scheduling
     * a new set.
     */
    static final String RETENTION_CODE = "retention";

    /**
     * Set by the constructor; getInstance throws while it is null, and init throws once it is set.
     */
    private static NotificationManager instance;

    private final Context context;
    private final AlarmManager alarmManager;
    private final NotificationState state;

    private AnalyticsManager analyticsManager;

    protected NotificationManager(Context appContext) {
        // The manager keeps the application-wide context rather than the caller's, since it
        // outlives any single screen.
        this.context = appContext.getApplicationContext();
        this.alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // load returns a cached process-wide instance, so the manager and NotificationState
        // callers share the same object.
        this.state = NotificationState.load(appContext);
    }

    NotificationManager(Context appContext, String userId, List<String> optOuts, @NonNull AnalyticsManager analyticsManager,
                        @NonNull RemoteConfig remoteConfig, @NonNull final NotificationConfig defaultConfig,
                        boolean isDebug) {
        this(appContext);

        // Only a warning: a second construction still replaces the instance that getInstance
        // returns.
        if (instance != null) {
            Logger.warn(this, "NotificationManager constructor is being called more than once.");
        }
        instance = this;

        //Set initial state
        state.setUserId(userId);
        state.setOptOuts(optOuts);
        state.setDebug(isDebug);

        this.analyticsManager = analyticsManager;

        // Both calls send through analyticsManager, so they must come after its assignment above.
        processPendingEvents();
        publishToggleStatus();
        // Cancels every stored schedule, retention ones included; setConfig below schedules
        // retention notifications again.
        clear();

        //Waiting for events also clears the registrations from previous runs
        EventManager.get().unregister(NotificationAnalyticsEventListener.class);
        EventManager.get().register(new NotificationAnalyticsEventListener());

        //Define default remote config
        if (!remoteConfig.hasDefaultValue(NotificationConfig.CONFIG_TAG)) {
            remoteConfig.defineDefaultValue(NotificationConfig.CONFIG_TAG, defaultConfig);
        }

        //Set remote config
        setConfig((NotificationConfig) remoteConfig.getData(NotificationConfig.CONFIG_TAG));
        // Only a finished update reapplies the config; a started, unnecessary or failed update
        // keeps the one already applied.
        remoteConfig.registerListener(new UpdateListener() {

            @Override
            public void onUpdateStarted() {
            }

            @Override
            public void onUpdateUnnecessary() {
            }

            @Override
            public void onUpdateFailed() {
            }

            @Override
            public void onUpdateFinished() {
                NotificationConfig config = (NotificationConfig) remoteConfig.getData(NotificationConfig.CONFIG_TAG);
                NotificationManager.this.setConfig(config);
            }
        });
    }

    public Context getContext() {
        return context;
    }

    /**
     * Runs on startup and whenever NotificationEventAddedEvent arrives; each event gets
     * LastSessionTime added at send time, then the queue is emptied and saved. An empty queue
     * causes no send and no save.
     */
    private synchronized void processPendingEvents() {
        if (!state.getPendingEvents().isEmpty()) {
            Logger.log(this, "Flushing pending notification events");
            for (NotificationEvent event : state.getPendingEvents()) {
                event.getParams().put("LastSessionTime", AnalyticsInfoRetriever.getLastAccessDate(context));
                analyticsManager.sendEvent(event.getName(), event.getParams());
            }
            state.clearPendingEvents().save();
        }
    }

    /**
     * Sends an event on the first run (nothing stored yet) or when the value changed, e.g. stored
     * true and now false sends NotificationPermissionNo; the current value is saved every time.
     */
    private synchronized void publishToggleStatus() {
        boolean currentToggleStatus = NotificationUtils.areNotificationsEnabled(context);
        if (state.getLastToggleStatus() == null || state.getLastToggleStatus() != currentToggleStatus) {
            String eventName = currentToggleStatus ? "NotificationPermissionYes" : "NotificationPermissionNo";
            analyticsManager.sendEvent(eventName);
        }
        state.setLastToggleStatus(currentToggleStatus).save();
    }

    /**
     * Runs at startup and after every finished remote config update, so it must cope with being
     * applied repeatedly.
     */
    private synchronized void setConfig(NotificationConfig config) {
        Logger.log(this, "Applying notification config: %s", config);

        // An empty default title is replaced by the app's label, so notify's title check passes
        // for infos without their own title.
        if (TextUtils.isEmpty(config.getDefaultTitle())) {
            PackageManager pm = context.getPackageManager();
            String label = context.getApplicationInfo().loadLabel(pm).toString();
            config.setDefaultTitle(label);
        }

        state.setConfig(config).save();

        // Without this, each reapplied config would add another set of retention alarms; a
        // disabled config also ends up with none.
        clearSchedules(RETENTION_CODE);

        if (config.isEnabled()) {
            if (config.shouldScheduleRetentionNotifications()) {
                Logger.log(this, "Scheduling retention notifications");
                // Goes through notify's checks like any caller's request, so an invalid retention
                // setup only logs a warning.
                notify(new NotificationInfo()
                        .withCode(RETENTION_CODE)
                        .withSmallIcon(config.getDefaultIcon())
                        .withTitle(config.getRetentionTitle())
                        .withRandomTexts(config.getRetentionMessages())
                        .withDelayInDays(config.getRetentionDays())
                        .withTargetMain(true)
                );
            }
            if (config.isRemoteEnabled()) {
                Logger.log(this, "Checking GCM registration");
                GcmController.getInstance(context).requestRegistration();
            }
        }
    }

    /**
     * Registers the current device to receive push messages destined to the specified user id.
     * See {@link #enablePush(String, String[])} if you want to exclude notifications with certain codes.
     *
     * @param userId The current user's id for this application.
     */
    public synchronized void enablePush(String userId) {
        // The opt-out string is built only when logging is on; e.g. ["a", "b"] becomes "a, b".
        if (Logger.isEnabled()) {
            String opOuts = "";
            if (state.getOptOuts() != null) {
                for (String optOut : state.getOptOuts()) {
                    opOuts += (opOuts.isEmpty() ? "" : ", ") + optOut;
                }
            }
            Logger.log(this, "Enabling push notifications for user: %s. With opOuts: {%s}", userId, opOuts);
        }

        state.getConfig().setRemoteEnabled(true);
        state.setUserId(userId);
        // A zero timestamp makes isRegisteredOnTfg, and so isRegistered, false until a new
        // registration time is stored.
        state.setRegisteredOnTfg(0);
        state.save();

        GcmController.getInstance(context).requestRegistration();
    }

    /**
     * Registers the current device to receive push messages destined to the specified user id but
     * filtering those notifications with the given opOuts codes. See {@link #enablePush(String)}
     * if you want to receive all notifications regardless of the {@code notificationCode}.
     *
     * @param userId   The user's id to receive push messages.
     * @param optOuts  The notification codes this user doesn't want to receive push messages for.
     */
    public synchronized void enablePush(String userId, String[] optOuts) {
        // A null array becomes a single empty-string code, so this path never stores a null list.
        if (optOuts == null) {
            optOuts = new String[]{""};
        }

        state.setOptOuts(Arrays.asList(optOuts));

        enablePush(userId);
    }

    /**
     * Checks run in order and the first failure logs a warning and drops the request; standard
     * notifications need a title (own or default) and text or randomTexts, custom ones need a
     * package name and a non-zero remote view id.
     */
    public synchronized void notify(NotificationInfo info) {
        if (info == null) {
            Logger.warn(this, "Can't show: null NotificationInfo given");
            return;
        }

        if (!state.getConfig().isEnabled()) {
            Logger.warn(this, "Can't show: notifications are disabled");
            return;
        }

        // A small icon of 0 counts as unset.
        if (info.getSmallIcon() == 0 && state.getConfig().getDefaultIcon() == null) {
            Logger.warn(this, "Can't show: NotificationInfo must have a small icon, or the config should specify a default one");
            return;
        }

        if (TextUtils.isEmpty(info.getCode())) {
            Logger.warn(this, "Can't show: NotificationInfo must have a code");
            return;
        }

        if (info.getCustomNotification() == null) {
            if (TextUtils.isEmpty(info.getTitle()) && TextUtils.isEmpty(state.getConfig().getDefaultTitle())) {
                Logger.warn(this, "Can't show: NotificationInfo must have a title, or the remote config should specify a default title");
                return;
            }
            if (TextUtils.isEmpty(info.getText()) && (info.getRandomTexts() == null || info.getRandomTexts().length == 0)) {
                Logger.warn(this, "Can't show: NotificationInfo must have: text or randomTexts");
                return;
            }
        } else {
            CustomNotification customNotification = info.getCustomNotification();
            if (TextUtils.isEmpty(customNotification.getPackageName())) {
                Logger.warn(this, "Can't show: CustomNotification must have a package name");
                return;
            }
            if (customNotification.getRemoteViewId() == 0) {
                Logger.warn(this, "Can't show: CustomNotification must have a valid remote view id");
                return;
            }
        }

        // Timestamped infos become alarms and stored schedules; the rest are broadcast
        // immediately.
        if (info.isTimestamped()) {
            displayLater(info);
        } else {
            displayNow(info);
        }
    }

    public void sendPush(String toUserId, String messageName, Map<String, String> messageParams) {
        NotificationApi.sendPushAsync(toUserId, messageName, messageParams, state.getConfig().getGcmAppName(), context, state.isDebug());
    }

    private void displayNow(NotificationInfo info) {
        // The info is serialized to JSON as an extra, so the receiver sees its state after
        // preparation.
        info.prepareForDisplay(state);
        Intent intent = createDisplayIntent(info);
        context.sendBroadcast(intent);
    }

    /**
     * One alarm and one stored schedule per delay, e.g. delays of one hour and one day give two of
     * each; the same info object is reused, which works because addSchedule stores a copy. State
     * is saved once after the loop, and an empty delay list schedules nothing.
     */
    private void displayLater(NotificationInfo info) {
        for (Long delayInMillis : info.getDelayInMillis()) {
            info.prepareForDisplay(state);
            info.setSchedule(System.currentTimeMillis() + delayInMillis);
            schedule(info);
            state.addSchedule(info);
        }
        state.save();
    }

    private void schedule(NotificationInfo info) {
        Logger.log(this, "Scheduling notification: %s", info);
        Intent intent = createDisplayIntent(info);
        // The request code is the info's id; FLAG_CANCEL_CURRENT replaces an existing pending
        // intent with the same id, action and receiver, so rescheduling an id re-arms it instead
        // of adding a second alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, info.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // RTC_WAKEUP uses wall-clock milliseconds and wakes the device when the alarm fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, info.getSchedule(), pendingIntent);
    }

    private Intent createDisplayIntent(NotificationInfo info) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction(NotificationBroadcastReceiver.DISPLAY_ACTION);
        intent.putExtra(NotificationInfo.TAG, info.toJson(context));
        return intent;
    }

    public synchronized void clear() {
        Logger.log(this, "Clearing all notifications");
        NotificationManagerCompat.from(context).cancelAll();
        ShortcutBadger.removeCount(context);
        clearSchedules(null);
    }

    /**
     * A null code matches every entry; the loop walks a snapshot from getSchedules, so removing
     * entries inside it is allowed.
     */
    public void clearSchedules(@Nullable String code) {
        Logger.log(this, "Clearing schedules by code: %s", code);

        for (NotificationInfo info : state.getSchedules()) {
            if (info == null) {
                continue;
            }
            if (code == null || code.equals(info.getCode())) {
                Logger.log(this, "Cancelling scheduled notification: %s", info);

                // Extras are not compared when matching pending intents, so the receiver, action
                // and id alone find the alarm armed by schedule.
                Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
                intent.setAction(NotificationBroadcastReceiver.DISPLAY_ACTION);

                PendingIntent pending = PendingIntent.getBroadcast(context, info.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pending);

                state.removeSchedule(info);
            }
        }

        state.save();
    }

    public boolean isBadgeSupported() {
        return ShortcutBadger.isBadgeCounterSupported(context);
    }

    /**
     * Re-arms every stored entry at its saved time without changing state; AlarmManager delivers
     * an entry whose time already passed right away.
     */
    synchronized void reschedule() {
        Logger.log(this, "Rescheduling notifications");

        for (NotificationInfo info : state.getSchedules()) {
            if (info == null) {
                continue;
            }
            // Arms this entry again at its saved time; the stored entry stays as it is.
            schedule(info);
        }

        state.save();
    }

    /**
     * Creates a builder for the NotificationManager module. This may only be called once.
     *
     * @param appContext The current application context.
     * @return A builder where you can optionally configure the NotificationManager module.
     */
    public static NotificationManagerBuilder init(Context appContext) {
        if (instance != null) {
            throw new IllegalStateException("NotificationManager.init is being called more than once.");
        }
        return new NotificationManagerBuilder(appContext);
    }

    public static NotificationManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("You must init the notification manager module before calling this method. Start by calling NotificationManager.init(context).");
        }
        return instance;
    }

    /**
     * Returns true only for NotificationEventAddedEvent, leaving other events to other listeners.
     */
    private class NotificationAnalyticsEventListener implements EventListener {

        @Override
        public boolean onEventReceived(Object event) {
            boolean handled = false;
            if (event instanceof NotificationState.NotificationEventAddedEvent) {
                handled = true;
                processPendingEvents();
            }
            return handled;
        }
    }
}
