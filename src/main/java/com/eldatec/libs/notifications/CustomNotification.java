/*
 * Holds what a custom notification layout needs: a package name, a main remote view id, an
 * optional big remote view id and an ordered list of properties. Properties are appended through
 * addProperty, which returns this so calls can be chained.
 */
package com.eldatec.libs.notifications;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomNotification {
    private int remoteViewId;
    private String packageName;

    private List<NotificationProperty> properties = new ArrayList<>();
    /**
     * Stays 0 when the two-argument constructor is used.
     */
    private int bigRemoteViewId;

    public CustomNotification(String packageName, int remoteViewId) {
        this.packageName = packageName;
        this.remoteViewId = remoteViewId;
    }

    public CustomNotification(String packageName, int remoteViewId, int bigRemoteViewId) {
        this.packageName = packageName;
        this.remoteViewId = remoteViewId;
        this.bigRemoteViewId = bigRemoteViewId;
    }

    public CustomNotification addProperty(@NonNull NotificationProperty param) {
        properties.add(param);
        return this;
    }

    /**
     * Returns the backing list itself, so changes made by the caller also change this
     * notification.
     */
    public List<NotificationProperty> getProperties() {
        return properties;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getRemoteViewId() {
        return remoteViewId;
    }

    public int getBigRemoteViewId() {
        return bigRemoteViewId;
    }

    /**
     * Both the package name and a non-zero main view id are required; the big view id and the
     * properties are optional.
     */
    public boolean hasRequiredElements() {
        return !TextUtils.isEmpty(packageName) && remoteViewId != 0;
    }
}
