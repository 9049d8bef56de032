package com.eldatec.libs.notifications;

import android.text.TextUtils;

import com.eldatec.libs.remoteconfig.RemoteConfigCustomDataType;

/**
 * Notification configuration
 */

public class NotificationConfig implements RemoteConfigCustomDataType<NotificationConfig> {

    /**
     * Configuration tag used to identify this object in RemoteConfig
     */
    public static final String CONFIG_TAG = "TFGNotifications";

    /**
     * True if the Notifications feature is enabled, false otherwise
     */
    private Boolean enabled; // false
    /**
     * Default title for notifications (is none supplied when creating/scheduling one)
     */
    private String defaultTitle;
    /**
     * Default icon for notifications (is none supplied when creating/scheduling one)
     */
    private Integer defaultIcon;
    /**
     * Days on which a reminder notification will be automatically scheduled
     */
    private int[] retentionDays;
    /**
     * Retention title for notifications
     */
    private String retentionTitle;
    /**
     * Set of possible retention messages
     */
    private String[] retentionMessages;
    /**
     * True if the notification must wake up the device
     */
    private Boolean wakeUp;
    /**
     * Vibration pattern
     */
    private long[] vibrationPattern;
    /**
     * Color to use for the notification LED
     */
    private Integer lightColorArgb;
    /**
     * Time (in ms) that the LED will remain on
     */
    private Integer lightOnMs;
    /**
     * Time (in ms) that the LED will remain off
     */
    private Integer lightOffMs;
    /**
     * True if notification sound is enabled
     */
    private Boolean soundEnabled;
    /**
     * True if remote notifications are enabled
     */
    private Boolean remoteEnabled;
    /**
     * GCM Project number
     */
    private String gcmProjectNumber;
    /**
     * GCM App Name
     */
    private String gcmAppName;
    /**
     * ID of the default notification channel
     */
    private String channelID;
    /**
     * Default constructor.
     */
    public NotificationConfig() {
        // Nothing to do
    }

    /**
     * @return True if the Notifications feature is enabled, false otherwise
     */
    public boolean isEnabled() {
        // enabled is a Boolean so that unset (null) can be told apart from false during mergeData.
        // Null reads as false here.
        return Boolean.TRUE.equals(enabled);
    }

    /**
     * @param enabled True if the Notifications feature is enabled, false otherwise
     * @return this object
     */
    public NotificationConfig setEnabled(boolean enabled) {
        // A setter always stores a non-null value, so this config overrides the target's value
        // when passed to mergeData.
        this.enabled = enabled;
        return this;
    }

    /**
     * @return Default title for notifications when not specified
     */
    public String getDefaultTitle() {
        return defaultTitle;
    }

    /**
     * @param defaultTitle Default title for notifications when not specified
     * @return this object
     */
    public NotificationConfig setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
        return this;
    }

    /**
     * @return Resource ID of the default icon (R.drawable...)
     */
    public Integer getDefaultIcon() {
        // May be null. Retention scheduling requires it to be non-null.
        return defaultIcon;
    }

    /**
     * @param defaultIcon Resource ID of the default icon (R.drawable...). Note that the object is
     *                    not validated at this point, and it's better to check its existence before.
     * @return this object
     */
    public NotificationConfig setDefaultIcon(Integer defaultIcon) {
        // Remote notifications use this as their small icon. The receiver skips display unless it
        // resolves to a drawable resource.
        this.defaultIcon = defaultIcon;
        return this;
    }

    /**
     * @return Days on which a reminder notification will be automatically scheduled
     */
    public int[] getRetentionDays() {
        // Returns the stored array itself, not a copy. The same applies to the other array
        // getters.
        return retentionDays;
    }

    /**
     * @param retentionDays Days on which a reminder notification will be automatically scheduled
     * @return this object
     */
    public NotificationConfig setRetentionDays(int[] retentionDays) {
        this.retentionDays = retentionDays;
        return this;
    }

    /**
     * @return Retention title for notifications
     */
    public String getRetentionTitle() {
        return retentionTitle;
    }

    /**
     * @param retentionTitle Retention title for notifications
     * @return this object
     */
    public NotificationConfig setRetentionTitle(String retentionTitle) {
        this.retentionTitle = retentionTitle;
        return this;
    }

    /**
     * @return Set of possible retention messages
     */
    public String[] getRetentionMessages() {
        return retentionMessages;
    }

    /**
     * @param retentionMessages Set of possible retention messages
     * @return this object
     */
    public NotificationConfig setRetentionMessages(String[] retentionMessages) {
        this.retentionMessages = retentionMessages;
        return this;
    }

    /**
     * @return True if the notification must wake up the device (true when not set)
     */
    public Boolean getWakeUp() {
        // Unset means true. Only setWakeUp(false) or a merged false value gives false.
        return wakeUp == null ? true : wakeUp;
    }

    /**
     * @param wakeUp True if the notification must wake up the device
     * @return this object
     */
    public NotificationConfig setWakeUp(boolean wakeUp) {
        this.wakeUp = wakeUp;
        return this;
    }

    /**
     * @return A vibration pattern for the notification using the Android system.
     */
    public long[] getVibrationPattern() {
        return vibrationPattern;
    }

    /**
     * @param pattern A vibration pattern for the notification using the Android system.
     * @return this object
     */
    public NotificationConfig setVibrationPattern(long... pattern) {
        // Varargs: calling with no arguments stores an empty array, not null, and mergeData would
        // then copy that empty array over.
        this.vibrationPattern = pattern;
        return this;
    }

    /**
     * @param lightColorArgb Color to use for the notification LED
     * @param lightOnMs      Time (in ms) that the LED will remain on
     * @param lightOffMs     Time (in ms) that the LED will remain off
     * @return this object
     */
    public NotificationConfig setLights(int lightColorArgb, int lightOnMs, int lightOffMs) {
        // The three LED values are only set together. Each stays null until this is called.
        this.lightColorArgb = lightColorArgb;
        this.lightOnMs = lightOnMs;
        this.lightOffMs = lightOffMs;
        return this;
    }

    /**
     * @return Color to use for the notification LED
     */
    public Integer getLightColorArgb() {
        return lightColorArgb;
    }

    /**
     * @return Time (in ms) that the LED will remain on
     */
    public Integer getLightOnMs() {
        return lightOnMs;
    }

    /**
     * @return Time (in ms) that the LED will remain off
     */
    public Integer getLightOffMs() {
        return lightOffMs;
    }


    /**
     * @param soundEnabled True if notification sound is enabled
     * @return this object
     */
    public NotificationConfig setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
        return this;
    }

    /**
     * @return True if notification sound is enabled
     */
    public Boolean isSoundEnabled() {
        // May return null when unset, so unboxing the result straight into a boolean throws
        // NullPointerException.
        return soundEnabled;
    }


    /**
     * @return true if remote notifications are enabled, false otherwise
     */
    public boolean isRemoteEnabled() {
        // Null reads as false, like isEnabled.
        return Boolean.TRUE.equals(remoteEnabled);
    }

    /**
     * @param remoteEnabled true if remote notifications are enabled, false otherwise
     * @return this object
     */
    public NotificationConfig setRemoteEnabled(boolean remoteEnabled) {
        this.remoteEnabled = remoteEnabled;
        return this;
    }

    /**
     * @return GCM Project number
     */
    public String getGcmProjectNumber() {
        return gcmProjectNumber;
    }

    /**
     * @param gcmProjectNumber GCM Project number
     * @return this object
     */
    public NotificationConfig setGcmProjectNumber(String gcmProjectNumber) {
        this.gcmProjectNumber = gcmProjectNumber;
        return this;
    }

    /**
     * @return GCM App Name
     */
    public String getGcmAppName() {
        return gcmAppName;
    }

    /**
     * @param gcmAppName GCM App Name
     * @return this object
     */
    public NotificationConfig setGcmAppName(String gcmAppName) {
        this.gcmAppName = gcmAppName;
        return this;
    }

    public boolean shouldScheduleRetentionNotifications() {
        // All five conditions must hold. For example, retentionDays {1, 3, 7} with an empty
        // retentionMessages array returns false.
        return Boolean.TRUE.equals(enabled)
                && !TextUtils.isEmpty(retentionTitle)
                && retentionDays != null && retentionDays.length > 0
                && retentionMessages != null && retentionMessages.length > 0
                && defaultIcon != null;
    }

    public boolean shouldShowRemoteNotifications() {
        // Both flags must be explicitly true. If either is unset, remote notifications are off for
        // callers holding this config.
        return Boolean.TRUE.equals(enabled) && Boolean.TRUE.equals(remoteEnabled);
    }


    /**
     * @return ID of the default notification channel.
     */
    public String getChannelID() {
        return channelID;
    }

    /**
     * @param channelID ID of the default notification channel.
     *
     * @return this object
     */
    public NotificationConfig setDefaultChannel(String channelID) {
        this.channelID = channelID;
        return this;
    }

    @Override
    public void mergeData(NotificationConfig newData) {
        // Merge rule: a non-null field in newData overwrites the current value, while null keeps
        // it. For example, current enabled=true and incoming null stays true, but incoming false
        // wins. defaultTitle and defaultIcon are never merged. Arrays are taken by reference, not
        // copied.
        if (newData.enabled != null) {
            this.enabled = newData.enabled;
        }
        if (newData.retentionTitle != null) {
            this.retentionTitle = newData.retentionTitle;
        }
        if (newData.retentionDays != null) {
            this.retentionDays = newData.retentionDays;
        }
        if (newData.retentionMessages != null) {
            this.retentionMessages = newData.retentionMessages;
        }
        if (newData.remoteEnabled != null) {
            this.remoteEnabled = newData.remoteEnabled;
        }
        if (newData.gcmProjectNumber != null) {
            this.gcmProjectNumber = newData.gcmProjectNumber;
        }
        if (newData.gcmAppName != null) {
            this.gcmAppName = newData.gcmAppName;
        }
        if (newData.wakeUp != null) {
            this.wakeUp = newData.wakeUp;
        }
        if (newData.vibrationPattern != null) {
            this.vibrationPattern = newData.vibrationPattern;
        }
        if (newData.lightColorArgb != null) {
            this.lightColorArgb = newData.lightColorArgb;
        }
        if (newData.lightOnMs != null) {
            this.lightOnMs = newData.lightOnMs;
        }
        if (newData.lightOffMs != null) {
            this.lightOffMs = newData.lightOffMs;
        }
        if (newData.soundEnabled != null) {
            this.soundEnabled = newData.soundEnabled;
        }
        if (newData.channelID != null) {
            this.channelID = newData.channelID;
        }
    }

    @Override
    public String toString() {
        // Serialises this object's fields to JSON with the shared Gson instance.
        return NotificationManager.GSON.toJson(this);
    }
}
