/*
 * Collects the optional collaborators and the debug flag through chained setters. build() then
 * reads the stored NotificationState and passes its user id and opt-outs to the new manager along
 * with them. Setters that are never called leave null, or false for debug.
 */
package com.eldatec.libs.notifications;

import android.content.Context;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.remoteconfig.RemoteConfig;

/**
 * Returned by NotificationManager.init; build() creates the manager with the user id and opt-outs
 * that NotificationState keeps.
 */
public class NotificationManagerBuilder {

    private final Context context;
    private AnalyticsManager analyticsManager;
    private RemoteConfig remoteConfig;
    private NotificationConfig defaultConfig;
    private boolean debug;

    /**
     * Stores the context as given rather than the application context.
     */
    NotificationManagerBuilder(Context context) {
        this.context = context;
    }

    public NotificationManagerBuilder withAnalyticsManager(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
        return this;
    }

    public NotificationManagerBuilder withRemoteConfig(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
        return this;
    }

    public NotificationManagerBuilder withDefaultConfig(NotificationConfig defaultConfig) {
        this.defaultConfig = defaultConfig;
        return this;
    }

    public NotificationManagerBuilder withDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /**
     * The state is loaded on every call, so each build sees the user id and opt-outs saved most
     * recently.
     */
    public NotificationManager build() {
        NotificationState state = NotificationState.load(context);
        return new NotificationManager(context, state.getUserId(), state.getOptOuts(), analyticsManager,
                remoteConfig, defaultConfig, debug);
    }
}
