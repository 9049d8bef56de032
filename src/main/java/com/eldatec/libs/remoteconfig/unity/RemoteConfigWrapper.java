/*
 * Holds one shared RemoteConfig in a static field and exposes static calls to build it, set debug
 * mode and pass it data. Init must run first: SetData before Init hits a null instance, and that
 * exception is caught and logged.
 */
package com.eldatec.libs.remoteconfig.unity;

import android.content.Context;

import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.remoteconfig.RemoteConfig;

public class RemoteConfigWrapper {

    public static RemoteConfig instance;

    public static void Init(final Context context) {
        // A repeat call logs a warning and keeps the existing instance.
        if (RemoteConfigWrapper.instance != null) {
            Logger.warn(RemoteConfigWrapper.class, "Already initialized");
            return;
        }

        // Captures whatever AnalyticsWrapper.instance holds at this moment.
        RemoteConfigWrapper.instance = RemoteConfig.init(context).
                withUpdateInterval(1L).
                withPassiveMode(true).
                withAnalyticsManager(AnalyticsWrapper.instance).
                build();
    }

    public static void Init(final Context context, final boolean isInDebug) {
        RemoteConfigWrapper.Init(context);
        // Runs even when Init returned early, so it can toggle debug on an existing instance.
        RemoteConfigWrapper.instance.setDebug(isInDebug);
    }

    public static void SetData(final String data) {
        try {
            RemoteConfigWrapper.instance.setData(data);
        } catch (Exception e) {
            Logger.warn(RemoteConfigWrapper.class, e);
        }
    }

}
