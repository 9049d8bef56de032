/*
 * Each getter reads its source again on every call, with nothing cached; the two app version
 * getters share getPackageInfo, which falls back to an empty PackageInfo.
 */
package com.eldatec.libs.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

/**
 * App and device basics, read from the package manager, the default locale and Build.
 */
public class DeviceInfoRetriever {

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(DeviceInfoRetriever.class, e);
            // An empty PackageInfo lets callers read defaults instead of handling the error:
            // versionCode is 0 and versionName is null, which getAppVersionName turns into "".
            return new PackageInfo();
        }
    }

    public static int getAppVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    /**
     * "" when the app declares no version name.
     */
    public static String getAppVersionName(Context context) {
        String versionName = getPackageInfo(context).versionName;
        return versionName == null ? "" : versionName;
    }

    public static String getRegionCode() {
        // Returns an empty string when the default locale has no country.
        return Locale.getDefault().getCountry();
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
