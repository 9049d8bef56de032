/*
 * Each send merges the default and event parameters and builds the JSON body on the calling
 * thread, then queues a POST on an executor shared by every sender. Events from all SDKs therefore
 * go out one at a time, in the order they were queued. A failed request is logged and the event is
 * dropped.
 */
package com.eldatec.libs.monitoring;

import com.eldatec.libs.core.Logger;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts one SDK's events to the monitoring backend, in order, while enabled.
 */
public class MonitoringEventSender {

    private static final String MONITORING_HOST = "https://monitoring.eldatec.example";
    /**
     * One worker thread for the whole process, created when the class loads.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final String sdkName;
    private final String sdkVersion;
    private final Map<String, String> defaultParams;
    /**
     * Volatile so that a change made by setEnable on one thread is seen by send on another.
     */
    private volatile boolean enabled = true;

    MonitoringEventSender(String sdkName, String sdkVersion, Map<String, String> defaultParams) {
        this.sdkName = sdkName;
        this.sdkVersion = sdkVersion;
        this.defaultParams = defaultParams;
    }

    public void setEnable(boolean enable) {
        enabled = enable;
    }

    public boolean isEnable() {
        return enabled;
    }

    public void send(String eventName) {
        send(eventName, null);
    }

    public void send(String eventName, Map<String, String> eventParameters) {
        // Disabling only stops new events; events already queued are still posted.
        if (!enabled) return;
        Map<String, String> params = new HashMap<>();
        if (defaultParams != null) params.putAll(defaultParams);
        // Event parameters are put last, so on a shared key they override the default value.
        if (eventParameters != null) params.putAll(eventParameters);
        final String body;
        try {
            body = new JSONObject().put("sdk", sdkName).put("sdk_version", sdkVersion)
                    .put("event", eventName).put("params", new JSONObject(params)).toString();
        } catch (Exception e) {
            Logger.warn(this, "Unable to build event " + eventName, e);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The eldatec.backend.url system property, when set, replaces the monitoring
                    // host; it is read each time a request runs.
                    URL url = new URL(System.getProperty("eldatec.backend.url", MONITORING_HOST) + "/monitoring/events");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes(Charset.forName("UTF-8")));
                    out.close();
                    // The status code is only logged and not otherwise checked.
                    Logger.log(MonitoringEventSender.this, "Event sent: %d", connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    Logger.warn(MonitoringEventSender.this, "Unable to send event", e);
                }
            }
        });
    }
}
