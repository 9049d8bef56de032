/*
 * Builds the query URL for a remote-config request from app, device and analytics details, and
 * produces the Basic authorization value for the same service. The staging flag picks both the
 * base URL and the encrypted credential constant. Each URL the three-argument get builds is stored
 * in a static field, so the no-argument get returns the most recent one.
 */
package com.eldatec.libs.remoteconfig;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.core.Cipher;
import com.eldatec.libs.core.DeviceInfoRetriever;
import com.eldatec.libs.core.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class RemoteConfigUrl {
    /**
     * Stays null until the three-argument get has run once; each later build overwrites it.
     */
    private static String lastUrl;

    private RemoteConfigUrl() {
    }

    /**
     * Null and empty input both give "" rather than "null". Other input is form-encoded as UTF-8,
     * so "en US" becomes "en+US". An encoding failure is logged and also yields "".
     */
    private static String encode(String value) {
        try {
            return TextUtils.isEmpty(value) ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.warn(RemoteConfigUrl.class, e);
        }
        return "";
    }

    static String getAuthProperty(boolean staging) {
        // Only the chosen constant is passed to Cipher.decrypt; the result is turned into bytes
        // with the platform default charset.
        final byte[] credentialsAsBytes = Cipher.
                decrypt(staging ? "bGe0+dYMdBe6KwUAFBA5eA==" : "DUqmyGSGcff6x3zk0IcEkUN6XP2AVFv7Ik9asTzqUus=").
                getBytes();
        // NO_WRAP keeps the Base64 text on one line, so the header value has no embedded newline.
        return "Basic " + Base64.encodeToString(credentialsAsBytes, Base64.NO_WRAP);
    }

    /**
     * Returns null if no URL has been built yet.
     */
    public static String get() {
        return RemoteConfigUrl.lastUrl;
    }

    static String get(final Context context, @Nullable final Map<String, String> extraValues, final boolean staging) {
        final String baseUrl = staging ? "https://rc-stag.remoteconfig.example" : "https://rc.remoteconfig.example";

        final StringBuilder sb = new StringBuilder().append(baseUrl).append("/config");

        final String packageName = context.getPackageName();
        final String platform = "android";
        final int buildNumber = DeviceInfoRetriever.getAppVersionCode(context);
        final String gameVersion = DeviceInfoRetriever.getAppVersionName(context);
        final String libVersion = "3.1.1";
        final String regionCode = DeviceInfoRetriever.getRegionCode();
        final String languageCode = DeviceInfoRetriever.getLanguageCode();
        final String deviceType = DeviceInfoRetriever.getDeviceModel();
        final String advertisingId = AnalyticsInfoRetriever.getAdvertisingId(context);
        final String activationDate = AnalyticsInfoRetriever.getActivationDate(context);
        final String firstInstallId = AnalyticsInfoRetriever.getFirstInstallId(context);
        final boolean freshInstall = AnalyticsInfoRetriever.isFirstRun(context);

        // Drops everything from the first '-', so "2.4.0-beta" becomes "2.4.0". A version with no
        // dash (index -1) or a leading dash (index 0) is kept unchanged.
        int snapshotIndex = gameVersion.indexOf('-');
        final String finalGameVersion = snapshotIndex > 0 ? gameVersion.substring(0, snapshotIndex) : gameVersion;

        // Parameters go out in this fixed order. build_n and fresh_install are appended as a raw
        // int and boolean; every other value goes through encode, so missing values appear as
        // empty parameters.
        sb.append("?bundle_id=" + encode(packageName)).
                append("&platform=" + encode(platform)).
                append("&build_n=" + buildNumber).
                append("&game_v=" + encode(finalGameVersion)).
                append("&lib_v=" + encode(libVersion)).
                append("&os_v=" + encode(Build.VERSION.RELEASE)).
                append("&region=" + encode(regionCode)).
                append("&language=" + encode(languageCode)).
                append("&device_type=" + encode(deviceType)).
                append("&adid=" + encode(advertisingId)).
                append("&activation_date=" + encode(activationDate)).
                append("&fiu=" + encode(firstInstallId)).
                append("&fresh_install=" + freshInstall);

        // Extra values go after the fixed parameters, in the map's iteration order. Keys are
        // appended unencoded; a null value becomes an empty value.
        if (extraValues != null) {
            for (Map.Entry<String,String> entry : extraValues.entrySet()) {
                sb.append("&" + entry.getKey() + '=' + encode(entry.getValue()));
            }
        }

        // Stored before returning, so the no-argument get reflects this call.
        RemoteConfigUrl.lastUrl = sb.toString();
        return RemoteConfigUrl.lastUrl;
    }
}
