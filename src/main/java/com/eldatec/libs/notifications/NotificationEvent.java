/*
 * Holds the name and string parameters of a shown, opened or dismissed notification event. The
 * three factories differ only in the name they pass. The parameters always start from the info's
 * code, id and remote flag.
 */
package com.eldatec.libs.notifications;

import java.util.HashMap;
import java.util.Map;

/**
 * An analytics event about a notification, kept in NotificationState until it is sent.
 */
public class NotificationEvent {

    private String name;
    private Map<String, String> params;

    private NotificationEvent(String name, NotificationInfo info) {
        this.name = name;
        this.params = new HashMap<>();
        // Values are stored as strings, so id 7 becomes "7" and the remote flag becomes "true" or
        // "false".
        params.put("code", info.getCode());
        params.put("id", String.valueOf(info.getId()));
        params.put("remote", String.valueOf(info.isRemote()));
        // Added last, so an analytics key such as "id" overwrites the base value of the same name.
        if (info.hasAnalyticsData()) {
            params.putAll(info.getAnalyticsData());
        }
    }

    public static NotificationEvent forDisplayEvent(NotificationInfo info) {
        return new NotificationEvent("NotificationDisplayed", info);
    }

    public static NotificationEvent forOpenEvent(NotificationInfo info) {
        return new NotificationEvent("NotificationOpened", info);
    }

    public static NotificationEvent forDismissEvent(NotificationInfo info) {
        return new NotificationEvent("NotificationDismissed", info);
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
