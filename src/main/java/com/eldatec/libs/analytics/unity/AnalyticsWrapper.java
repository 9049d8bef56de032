package com.eldatec.libs.analytics.unity;

import android.content.Context;

import com.eldatec.libs.analytics.AnalyticsManager;

/**
 * Creates the AnalyticsManager that billing, notifications and remote config are handed, so a game
 * calls Init before their wrappers.
 */
public class AnalyticsWrapper {

    public static AnalyticsManager instance;

    public static void Init(Context context) {
        instance = new AnalyticsManager(context);
    }
}
