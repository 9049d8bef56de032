package com.eldatec.libs.monitoring.unity;

import com.eldatec.libs.monitoring.Monitoring;
import com.eldatec.libs.monitoring.MonitoringEventSender;

import java.util.Map;

/**
 * Static entry points that all go through one shared sender.
 */
public class MonitoringWrapper {

    public static MonitoringEventSender sEventSender;

    /**
     * Init must run before any other method here, or sEventSender is null and every call throws
     * NullPointerException. Calling it again replaces the sender.
     */
    public static void Init() {
        sEventSender = Monitoring.getInstance().createSender("Unity", "1.0.4", null);
    }

    public static void SetEnable(boolean enable) {
        sEventSender.setEnable(enable);
    }

    public static boolean IsEnable() {
        return sEventSender.isEnable();
    }

    /**
     * Send an event with the specified parameters
     * @param eventName Event name string
     * @param eventParameters Event parameters
     */
    public static void send(String eventName, Map<String,String> eventParameters) {
        sEventSender.send(eventName, eventParameters);
    }

    /**
     * Send an event without parameters
     * @param eventName Event name string
     */
    public static void send(String eventName) {
        sEventSender.send(eventName);
    }

}
