package com.eldatec.libs.monitoring;

import java.util.Map;

/**
 * Creates the senders through which SDKs report to the monitoring backend.
 */
public class Monitoring {

    private static final Monitoring instance = new Monitoring();

    public static Monitoring getInstance() {
        return instance;
    }

    /**
     * @param defaultParams params added to every event of this sender; may be null.
     */
    public MonitoringEventSender createSender(String sdkName, String sdkVersion, Map<String, String> defaultParams) {
        return new MonitoringEventSender(sdkName, sdkVersion, defaultParams);
    }
}
