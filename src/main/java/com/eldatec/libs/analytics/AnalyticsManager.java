/*
 * Builds, for each event, a header of app, device and install facts, lets the registered modifiers
 * edit it in the order they were added, and then posts name, params and header as one JSON object
 * to the analytics events path. The base URL comes from the eldatec.backend.url system property
 * when it is set; otherwise ANALYTICS_HOST is used. Header values that AnalyticsInfoRetriever
 * keeps in preferences are read again for every event.
 */
package com.eldatec.libs.analytics;

import android.content.Context;
import android.os.Build;

import com.eldatec.libs.core.DeviceInfoRetriever;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.secnet.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Posts analytics events, each with its header of app and device basics, to the analytics backend.
 */
public class AnalyticsManager {

    /**
     * Used only when the eldatec.backend.url system property is unset.
     */
    private static final String ANALYTICS_HOST = "https://analytics.eldatec.example";

    private final Context context;
    /**
     * Modifiers are kept for the manager's lifetime; nothing removes them.
     */
    private final List<AnalyticsHeaderModifier> headerModifiers = new ArrayList<>();

    public AnalyticsManager(Context context) {
        // Storing the application context means an Activity passed in is not kept alive by the
        // manager.
        this.context = context.getApplicationContext();
    }

    public void addHeaderModifier(AnalyticsHeaderModifier modifier) {
        headerModifiers.add(modifier);
    }

    public void sendEvent(String name) {
        sendEvent(name, new HashMap<String, String>());
    }

    public void sendEvent(String name, Map<String, String> params) {
        Map<String, String> header = new LinkedHashMap<>();
        header.put("bundle_id", context.getPackageName());
        header.put("platform", "android");
        header.put("build_n", String.valueOf(DeviceInfoRetriever.getAppVersionCode(context)));
        header.put("game_v", DeviceInfoRetriever.getAppVersionName(context));
        header.put("os_v", Build.VERSION.RELEASE);
        header.put("region", DeviceInfoRetriever.getRegionCode());
        header.put("language", DeviceInfoRetriever.getLanguageCode());
        header.put("device_type", DeviceInfoRetriever.getDeviceModel());
        // On the first events of a process this may be "", because the retriever starts the ad id
        // lookup on a background thread and returns whatever is already stored.
        header.put("adid", AnalyticsInfoRetriever.getAdvertisingId(context));
        header.put("activation_date", AnalyticsInfoRetriever.getActivationDate(context));
        header.put("fiu", AnalyticsInfoRetriever.getFirstInstallId(context));
        header.put("fresh_install", String.valueOf(AnalyticsInfoRetriever.isFirstRun(context)));
        // Modifiers run after every default key is set, so they can overwrite or remove any of
        // them, and each modifier sees the edits made by the ones before it.
        for (AnalyticsHeaderModifier modifier : headerModifiers) {
            modifier.editHeader(header);
        }

        try {
            JSONObject event = new JSONObject()
                    .put("name", name)
                    .put("params", new JSONObject(params == null ? new HashMap<String, String>() : params))
                    .put("header", new JSONObject(header));
            Logger.log(this, "Sending event %s", name);
            // postAsync is given null, and this method returns without waiting for the request.
            HttpRequest.create(context)
                    .withUrl(System.getProperty("eldatec.backend.url", ANALYTICS_HOST) + "/analytics/events")
                    .withContentType("application/json")
                    .withBody(event)
                    .postAsync(null);
        } catch (JSONException e) {
            // Only a failure while building the JSON is caught here; the event is then dropped and
            // only a warning is logged.
            Logger.warn(this, "Unable to build event " + name, e);
        }
    }
}
