package com.eldatec.libs.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldatec.libs.core.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Install and session facts for analytics, kept in preferences.
 */
public class AnalyticsInfoRetriever {

    private static final String PREFS_NAME = "AnalyticsInfo";
    private static final String ADVERTISING_ID = "adid";
    private static final String ACTIVATION_DATE = "activation_date";
    private static final String FIRST_INSTALL_ID = "fiu";
    private static final String LAST_ACCESS_DATE = "last_access_date";

    // Read once per process: this session's view of the first run and of the previous session.
    private static Boolean firstRun;
    private static String lastAccessDate;
    private static boolean advertisingIdRequested;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * "" until the ad id, read off the main thread, is known.
     */
    public static synchronized String getAdvertisingId(final Context context) {
        if (!advertisingIdRequested) {
            advertisingIdRequested = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                        prefs(context).edit().putString(ADVERTISING_ID, id).apply();
                    } catch (Exception e) {
                        Logger.warn(AnalyticsInfoRetriever.class, "Advertising id unavailable", e);
                    }
                }
            }).start();
        }
        return prefs(context).getString(ADVERTISING_ID, "");
    }

    /**
     * The date of the first run.
     */
    public static synchronized String getActivationDate(Context context) {
        isFirstRun(context);
        return prefs(context).getString(ACTIVATION_DATE, "");
    }

    public static synchronized String getFirstInstallId(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(FIRST_INSTALL_ID)) {
            prefs.edit().putString(FIRST_INSTALL_ID, UUID.randomUUID().toString()).apply();
        }
        return prefs.getString(FIRST_INSTALL_ID, "");
    }

    /**
     * True for the whole first session of an install.
     */
    public static synchronized boolean isFirstRun(Context context) {
        if (firstRun == null) {
            SharedPreferences prefs = prefs(context);
            firstRun = !prefs.contains(ACTIVATION_DATE);
            if (firstRun) {
                prefs.edit().putString(ACTIVATION_DATE, now()).apply();
            }
        }
        return firstRun;
    }

    /**
     * The last access date of the session before this one, "" on the first.
     */
    public static synchronized String getLastAccessDate(Context context) {
        if (lastAccessDate == null) {
            SharedPreferences prefs = prefs(context);
            lastAccessDate = prefs.getString(LAST_ACCESS_DATE, "");
            prefs.edit().putString(LAST_ACCESS_DATE, now()).apply();
        }
        return lastAccessDate;
    }
}
