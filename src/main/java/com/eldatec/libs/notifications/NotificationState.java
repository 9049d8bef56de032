/*
 * Holds the notification module's persisted state as one process-wide instance that load builds
 * from a JSON string in shared preferences and save writes back with Gson. It keeps the config, an
 * id counter, copies of scheduled notifications, analytics events waiting to be sent, the last
 * permission toggle value, the GCM token and the time of the last registration. Setters return
 * this so calls chain into save(); adding a pending event fires an event that NotificationManager
 * listens for.
 */
package com.eldatec.libs.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.eldatec.libs.core.EventManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

class NotificationState {

    private static final String PREF_CONTENT = "NotificationState";
    private static NotificationState instance;

    private String userId;
    private List<String> optOuts = new LinkedList<>();
    private NotificationConfig config;
    private int nextId;
    private List<NotificationInfo> schedules = new LinkedList<>();
    private List<NotificationEvent> pendingEvents = new LinkedList<>();
    private Boolean lastToggleStatus;
    private String gcmToken;
    private long tfgRegTimestamp;
    private boolean debug;

    /**
     * Transient so Gson leaves it out of the JSON; load sets it again after deserialization.
     */
    private transient SharedPreferences sharedPrefs;

    NotificationConfig getConfig() {
        return config;
    }

    synchronized NotificationState setConfig(NotificationConfig config) {
        this.config = config;
        return this;
    }

    /**
     * Pre-increments, so a saved counter of 5 hands out 6 next; the new value persists only if
     * save is called later.
     */
    synchronized int getNextId() {
        nextId++;
        return nextId;
    }

    /**
     * Returns a copy, so callers may add or remove schedules while iterating.
     */
    synchronized List<NotificationInfo> getSchedules() {
        return Collections.unmodifiableList(new ArrayList<>(schedules));
    }

    synchronized NotificationState addSchedule(NotificationInfo info) {
        // A JSON round trip makes a deep copy, so later changes to the caller's info, as
        // displayLater makes between delays, don't reach the stored entry.
        NotificationInfo copy = NotificationManager.GSON.fromJson(NotificationManager.GSON.toJson(info), NotificationInfo.class);
        schedules.add(copy);
        return this;
    }

    synchronized NotificationState removeSchedule(NotificationInfo info) {
        schedules.remove(info);
        return this;
    }

    List<NotificationEvent> getPendingEvents() {
        return pendingEvents;
    }

    synchronized NotificationState addPendingEvent(NotificationEvent event) {
        pendingEvents.add(event);
        EventManager.get().fire(new NotificationEventAddedEvent());
        return this;
    }

    synchronized NotificationState clearPendingEvents() {
        pendingEvents.clear();
        return this;
    }

    Boolean getLastToggleStatus() {
        return lastToggleStatus;
    }

    synchronized NotificationState setLastToggleStatus(Boolean status) {
        lastToggleStatus = status;
        return this;
    }

    String getGcmToken() {
        return gcmToken;
    }

    synchronized NotificationState setGcmToken(String token) {
        gcmToken = token;
        return this;
    }

    boolean isRegisteredOnGoogle() {
        return !TextUtils.isEmpty(gcmToken);
    }

    /**
     * Counts as registered for seven days after the stored time, e.g. a registration eight days
     * ago gives false; zero or negative means never registered.
     */
    boolean isRegisteredOnTfg() {
        if (tfgRegTimestamp <= 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        long delta = now - tfgRegTimestamp;
        return delta <= TimeUnit.DAYS.toMillis(7);
    }

    synchronized NotificationState setRegisteredOnTfg(long timestamp) {
        tfgRegTimestamp = timestamp;
        return this;
    }

    boolean isRegistered() {
        return isRegisteredOnGoogle() && isRegisteredOnTfg();
    }

    public String getUserId() {
        return userId;
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    public List<String> getOptOuts() {
        return optOuts;
    }

    public synchronized void setOptOuts(List<String> optOuts) {
        this.optOuts = optOuts;
    }

    public boolean isDebug() {
        return debug;
    }

    public synchronized void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * apply writes in the background; if serialization meets a concurrent change, this save is
     * skipped and the previously stored content stays.
     */
    synchronized void save() {
        try {
            sharedPrefs.edit()
                    .putString(PREF_CONTENT, NotificationManager.GSON.toJson(this))
                    .apply();
        } catch (ConcurrentModificationException e) {
            //No need to do anything
        }
    }

    /**
     * Only the first call reads preferences; later calls return the cached instance whatever
     * context is passed. Null entries are dropped from stored schedules after reading.
     */
    static synchronized NotificationState load(Context context) {
        if (instance == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(NotificationManager.PREFS_NAME, Context.MODE_PRIVATE);
            if (sharedPrefs.contains(PREF_CONTENT)) {
                String contentAsJson = sharedPrefs.getString(PREF_CONTENT, null);
                instance = NotificationManager.GSON.fromJson(contentAsJson, NotificationState.class);
                instance.schedules.removeAll(Collections.singleton(null));
            } else {
                instance = new NotificationState();
            }
            instance.sharedPrefs = sharedPrefs;
        }
        return instance;
    }

    /**
     * Carries no data; its arrival alone tells listeners that pendingEvents grew.
     */
    static class NotificationEventAddedEvent {
    }
}
