/*
 * Keeps a key-to-value map of config defaults that modules define, replaces or merges them from a
 * fetched JSON object, and tells registered listeners whether the update worked. The map and the
 * listener list are guarded by the instance lock. setData applies values under the lock, but calls
 * listeners only after leaving it. Instances come only from the nested Builder, which holds the
 * application context.
 */
package com.eldatec.libs.remoteconfig;

import android.content.Context;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.Logger;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Config values that modules define with defaults. In passive mode the game fetches the config
 * from RemoteConfigUrl.get() itself and hands it over with setData.
 */
public class RemoteConfig {

    /**
     * Used only to turn a fetched value back into the class of a custom default.
     */
    private static final Gson GSON = new Gson();

    private final Context context;
    private final long updateInterval;
    private final boolean passiveMode;
    private final AnalyticsManager analyticsManager;
    /**
     * Only keys defined here are taken from a fetched config. A key may map to null and still
     * count as defined.
     */
    private final Map<String, Object> data = new HashMap<>();
    /**
     * The listeners are never removed, and each one hears about every later setData.
     */
    private final List<UpdateListener> listeners = new ArrayList<>();

    private RemoteConfig(Builder builder) {
        this.context = builder.context;
        this.updateInterval = builder.updateInterval;
        this.passiveMode = builder.passiveMode;
        this.analyticsManager = builder.analyticsManager;
        // Every new instance starts out non-debug.
        setDebug(false);
    }

    public static Builder init(Context context) {
        return new Builder(context);
    }

    /**
     * Debug uses the staging config.
     */
    public void setDebug(boolean debug) {
        // The return value of RemoteConfigUrl.get is not used here.
        RemoteConfigUrl.get(context, null, debug);
    }

    public synchronized boolean hasDefaultValue(String key) {
        // Tests the key, not the value, so a default defined as null still returns true.
        return data.containsKey(key);
    }

    public synchronized void defineDefaultValue(String key, Object defaultValue) {
        data.put(key, defaultValue);
    }

    /**
     * Returns null both for an undefined key and for a default defined as null.
     */
    public synchronized Object getData(String key) {
        return data.get(key);
    }

    public synchronized void registerListener(UpdateListener listener) {
        listeners.add(listener);
    }

    /**
     * Takes the fetched config, a JSON object. Each defined key found in it replaces its value; a
     * RemoteConfigCustomDataType value merges it instead.
     */
    @SuppressWarnings("unchecked")
    public void setData(String json) {
        List<UpdateListener> toNotify;
        // Stays true unless parsing or merging throws. Any entries changed before the failure keep
        // their new values.
        boolean updated = true;
        synchronized (this) {
            try {
                JSONObject config = new JSONObject(json);
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    // Keys only in the fetched config are ignored. For example, with defaults
                    // {coins: 10} and JSON {"coins": 20, "x": 1}, coins becomes 20 and x is
                    // dropped.
                    if (!config.has(entry.getKey())) continue;
                    Object value = config.get(entry.getKey());
                    // The fetched value is re-serialised and parsed by Gson into the same class as
                    // the default, then merged into the default object, which stays in the map.
                    if (entry.getValue() instanceof RemoteConfigCustomDataType) {
                        ((RemoteConfigCustomDataType<Object>) entry.getValue()).mergeData(GSON.fromJson(value.toString(), entry.getValue().getClass()));
                    } else {
                        // The new value is the org.json type, such as Integer or JSONObject, not
                        // the type of the old default.
                        entry.setValue(value);
                    }
                }
            } catch (JSONException | RuntimeException e) {
                Logger.warn(this, "Invalid config data", e);
                updated = false;
            }
            // Copied under the lock so that callbacks run outside it, and a listener that
            // registers another during the loop does not disturb the iteration.
            toNotify = new ArrayList<>(listeners);
        }
        // Each listener gets exactly one of the two calls.
        for (UpdateListener listener : toNotify) {
            if (updated) listener.onUpdateFinished();
            else listener.onUpdateFailed();
        }
    }

    public static class Builder {
        private final Context context;
        private long updateInterval;
        private boolean passiveMode;
        private AnalyticsManager analyticsManager;

        Builder(Context context) {
            // The application context is kept so that the config holds no activity.
            this.context = context.getApplicationContext();
        }

        public Builder withUpdateInterval(long updateInterval) {
            this.updateInterval = updateInterval;
            return this;
        }

        public Builder withPassiveMode(boolean passiveMode) {
            this.passiveMode = passiveMode;
            return this;
        }

        public Builder withAnalyticsManager(AnalyticsManager analyticsManager) {
            this.analyticsManager = analyticsManager;
            return this;
        }

        public RemoteConfig build() {
            return new RemoteConfig(this);
        }
    }
}
