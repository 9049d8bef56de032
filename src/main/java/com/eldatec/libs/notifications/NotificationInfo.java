/*
 * Describes one notification as a fluent builder: each with-method changes this object and returns
 * it, so calls chain. Before display, prepareForDisplay gives the object a fresh id from
 * NotificationState, fills fields that are still unset from that state's config, picks one of the
 * random texts if any were given, and saves the state. The object travels as Gson JSON: toJson
 * first records each icon's resource name, type and package, and fromJson, fromBundle and
 * fromIntent rebuild the object and look the icon ids up again from those names. Extras sit in a
 * loose map and are read back through typed getExtra overloads that fall back to a caller's
 * default.
 */
package com.eldatec.libs.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Carried in two forms: Java serialization, and the Gson JSON stored under TAG. Neither writes
 * transient fields, so delayInMillis and randomTexts do not survive a round trip. After either,
 * delayInMillis is an empty list, and randomTexts is null.
 */
public class NotificationInfo implements Serializable {

    /**
     * Key under which fromBundle reads the JSON string from a Bundle; fromIntent reaches the same
     * key through the intent's extras.
     */
    public static final String TAG = "com.eldatec.libs.notifications.extra.notification_info";



    /**
     * One shared instance serves every toJson and fromJson call; a Gson instance keeps no per-call
     * state, so sharing it is fine.
     */
    private static final Gson GSON = new Gson();

    /**
     * Stays 0 until prepareForDisplay assigns one from NotificationState; equals, hashCode and
     * toString look at nothing else.
     */
    private int id;

    private boolean remote;

    private int smallIcon;

    private int priority = 0;

    private int visibility = 0;

    private boolean autoCancel = true;

    private long[] vibrationPattern;

    private boolean targetMain = true;

    private int largeIcon;

    /**
     * Boxed, so it can be null. Unboxing a null here throws inside prepareForSerialization, and
     * that exception is swallowed there.
     */
    private Integer bigPicture;

    /**
     * Null means unset: prepareForDisplay may fill it from config, and shouldWakeUp reads null as
     * true.
     */
    private Boolean wakeUp;

    private String bigPictureUrl;

    private Integer colorArgb;

    /**
     * The three light fields are nullable so that prepareForDisplay can fill each one from config
     * on its own. Their getters report null as 0.
     */
    private Integer lightColorArgb;

    private Integer lightOnMs;

    private Integer lightOffMs;

    private String title;

    private String text;

    private String bigPictureText;

    private String bigPictureTitle;

    private String targetActivity;

    private String group;

    private transient List<Long> delayInMillis = new ArrayList<>();

    private Long schedule;

    private String channelID;

    /**
     * Null means unset; isSoundEnabled reads null as false, the opposite of how wakeUp's null is
     * read.
     */
    private Boolean soundEnabled;

    private Map<String, Object> extras;

    private CustomNotification customNotification;

    private Map<String, String> analyticsData;

    private transient String[] randomTexts;

    private String ticker;

    private String code;


    // Resource identification

    private String smallIcon_name;

    /**
     * Each name, type and package triple is filled by prepareForSerialization and written to the
     * JSON. fromJson resolves the triple back to an id, which replaces the raw int that was also
     * written.
     */
    private String smallIcon_defType;

    private String smallIcon_defPackage;

    private String largeIcon_name;

    private String largeIcon_defType;

    private String largeIcon_defPackage;

    private String bigPicture_name;

    private String bigPicture_defType;

    private String bigPicture_defPackage;



    public int getId() {
        return this.id;
    }

    /**
     * Package-private, so outside callers get an id only through prepareForDisplay.
     */
    void setId(int id) {
        this.id = id;
    }

    public String getCode() {return this.code;}

    public NotificationInfo withCode(String value){
        this.code = value;
        return this;
    }

    public int getSmallIcon() {
        return this.smallIcon;
    }

    public NotificationInfo withSmallIcon(@DrawableRes int value) {
        this.smallIcon = value;
        return this;
    }

    public int getLargeIcon() {
        return this.largeIcon;
    }

    public NotificationInfo withLargeIcon(@DrawableRes int value) {
        this.largeIcon = value;
        return this;
    }

    public int getPriority() {
        return this.priority;
    }

    public NotificationInfo withPriority(int value) {
        // Clamps into NotificationCompat's range of -2 to 2. For example, 5 is stored as 2 and -7
        // as -2.
        this.priority = Math.min(NotificationCompat.PRIORITY_MAX, Math.max(NotificationCompat.PRIORITY_MIN, value));
        return this;
    }

    public int getVisibility() {
        return this.visibility;
    }

    public NotificationInfo withVisibility(int value) {
        // Clamps between VISIBILITY_SECRET (-1) and VISIBILITY_PUBLIC (1), so 3 is stored as 1.
        this.visibility = Math.min(NotificationCompat.VISIBILITY_PUBLIC, Math.max(NotificationCompat.VISIBILITY_SECRET, value));
        return this;
    }

    public boolean isAutoCancel() {
        return this.autoCancel;
    }

    public NotificationInfo withAutoCancel(boolean value) {
        this.autoCancel = value;
        return this;
    }

    public boolean isTargetMain() {
        return this.targetMain;
    }

    public NotificationInfo withTargetMain(boolean value) {
        this.targetMain = value;
        return this;
    }

    public Integer getBigPicture() {
        return this.bigPicture;
    }

    public NotificationInfo withBigPicture(@DrawableRes Integer value) {
        this.bigPicture = value;
        return this;
    }

    public String getBigPictureUrl() {
        return this.bigPictureUrl;
    }

    public NotificationInfo withBigPictureUrl(String url) {
        this.bigPictureUrl = url;
        return this;
    }

    public Integer getColorArgb() {
        return this.colorArgb;
    }

    public NotificationInfo withColorArgb(@ColorInt Integer value) {
        this.colorArgb = value;
        return this;
    }

    public int getLightColorArgb() {
        return this.lightColorArgb == null ? 0 : this.lightColorArgb;
    }

    public int getLightOnMs() {
        return this.lightOnMs == null ? 0 : this.lightOnMs;
    }

    public int getLightOffMs() {
        return this.lightOffMs == null ? 0 : this.lightOffMs;
    }

    /**
     * Replaces all three values at once, nulls included. prepareForDisplay relies on this by
     * passing the current values back for the two slots it does not fill.
     */
    public NotificationInfo withLights(Integer colorArgb, Integer onMs, Integer offMs) {
        this.lightColorArgb = colorArgb;
        this.lightOnMs = onMs;
        this.lightOffMs = offMs;
        return this;
    }

    public NotificationInfo withVibration(long... vibrationPattern) {
        // Keeps the caller's array itself, so later writes to that array show through
        // getVibrationPattern.
        this.vibrationPattern = vibrationPattern;
        return this;
    }

    public long[] getVibrationPattern() {
        return this.vibrationPattern;
    }

    public NotificationInfo withDefaultSound(boolean enabled) {
        this.soundEnabled = enabled;
        return this;
    }

    public boolean isSoundEnabled() {
        return Boolean.TRUE.equals(this.soundEnabled);
    }

    public String getTitle() {
        return this.title;
    }

    public NotificationInfo withTitle(String value) {
        title = value;
        return this;
    }

    public String getBigPictureTitle() {
        return this.bigPictureTitle;
    }

    public NotificationInfo withBigPictureTitle(String value) {
        bigPictureTitle = value;
        return this;
    }

    public String getText() {
        return this.text;
    }

    public NotificationInfo withText(String value) {
        text = value;
        return this;
    }

    public String getTicker(){
        return this.ticker;
    }

    public NotificationInfo withTicker(String value){
        ticker = value;
        return this;
    }

    public String getBigPictureText() {
        return this.bigPictureText;
    }

    public NotificationInfo withBigPictureText(String value) {
        this.bigPictureText = value;
        return this;
    }

    public String getTargetActivity() {
        return targetActivity;
    }

    /**
     * Stores only the class name and also turns targetMain off. A later withTargetMain(true) sets
     * the flag back but leaves targetActivity in place.
     */
    public NotificationInfo withTargetActivity(Class<? extends Activity> activity) {
        targetActivity = activity.getName();
        targetMain = false;
        return this;
    }

    public String getGroup() {
        return this.group;
    }

    public NotificationInfo withGroup(String value) {
        group = value;
        return this;
    }

    public List<Long> getDelayInMillis() {
        // Returns the live list, so adding to or clearing it changes what isTimestamped reports.
        return this.delayInMillis;
    }

    public CustomNotification getCustomNotification() {
        return this.customNotification;
    }

    public Map<String, String> getAnalyticsData() {
        return this.analyticsData;
    }

    public boolean hasAnalyticsData() {
        return analyticsData != null;
    }

    public NotificationInfo withDelayInMillis(long... millis) {
        // Clearing first means repeated delay calls do not add up; the last call of any withDelay
        // method wins.
        delayInMillis.clear();
        for (long milli : millis) {
            delayInMillis.add(milli);
        }
        return this;
    }

    public NotificationInfo withDelayInSeconds(long... seconds) {
        delayInMillis.clear();
        for (long second : seconds) {
            delayInMillis.add(TimeUnit.SECONDS.toMillis(second));
        }
        return this;
    }

    public NotificationInfo withDelayInHours(long... hours) {
        delayInMillis.clear();
        for (long hour : hours) {
            // For example, withDelayInHours(1, 2) stores [3600000, 7200000]. TimeUnit saturates at
            // Long.MAX_VALUE instead of overflowing.
            delayInMillis.add(TimeUnit.HOURS.toMillis(hour));
        }
        return this;
    }

    public NotificationInfo withDelayInDays(int... days) {
        delayInMillis.clear();
        // Each int day is widened to long before conversion, so one day becomes 86400000.
        for (long day : days) {
            delayInMillis.add(TimeUnit.DAYS.toMillis(day));
        }
        return this;
    }

    public String[] getRandomTexts() {
        return this.randomTexts;
    }

    public NotificationInfo withRandomTexts(String[] texts) {
        this.randomTexts = texts;
        return this;
    }

    private void prepareForSerialization(Context context) {
        // Resources.getResourceEntryName and the related lookups throw NotFoundException for an id
        // of 0 or an unknown id. Each icon has its own try block, so one failure leaves that
        // icon's name fields as they were and does not stop the other icons.
        Resources r = context.getResources();
        try {
            smallIcon_name = r.getResourceEntryName(smallIcon);
            smallIcon_defType = r.getResourceTypeName(smallIcon);
            smallIcon_defPackage = r.getResourcePackageName(smallIcon);
        } catch (Exception e) {
        }
        try {
            largeIcon_name = r.getResourceEntryName(largeIcon);
            largeIcon_defType = r.getResourceTypeName(largeIcon);
            largeIcon_defPackage = r.getResourcePackageName(largeIcon);
        } catch (Exception e) {
        }
        try {
            bigPicture_name = r.getResourceEntryName(bigPicture);
            bigPicture_defType = r.getResourceTypeName(bigPicture);
            bigPicture_defPackage = r.getResourcePackageName(bigPicture);
        } catch (Exception e) {
        }
    }

    private void repairAfterSerialization(Context context) {
        // Resources.getIdentifier returns 0 when no resource matches, so an icon that cannot be
        // found ends up with id 0. For smallIcon that makes hasRequiredElements false.
        Resources r = context.getResources();
        try {
            smallIcon = r.getIdentifier(smallIcon_name, smallIcon_defType, smallIcon_defPackage);
        } catch (Exception e) {
        }
        try {
            largeIcon = r.getIdentifier(largeIcon_name, largeIcon_defType, largeIcon_defPackage);
        } catch (Exception e) {
        }
        try {
            bigPicture = r.getIdentifier(bigPicture_name, bigPicture_defType, bigPicture_defPackage);
        } catch (Exception e) {
        }
    }

    public void prepareForDisplay(NotificationState state) {
        // The id is taken first and state.save() runs last, after that id has been drawn.
        setId(state.getNextId());
        if (smallIcon == 0 && state.getConfig().getDefaultIcon() != null) {
            withSmallIcon(state.getConfig().getDefaultIcon());
        }
        if (title == null && state.getConfig().getDefaultTitle() != null) {
            withTitle(state.getConfig().getDefaultTitle());
        }
        // A drawn random text overwrites any text set earlier through withText.
        if (randomTexts != null && randomTexts.length > 0) {
            // Math.random() lies in [0, 1), so idx runs from 0 to length-1. With three texts and
            // 0.99, 2.97 truncates to 2.
            int idx = (int) (Math.random() * randomTexts.length);
            withText(randomTexts[idx]);
        }
        if (vibrationPattern == null && state.getConfig().getVibrationPattern() != null) {
            withVibration(state.getConfig().getVibrationPattern());
        }
        if (wakeUp == null && state.getConfig().getWakeUp() != null) {
            withWakeUp(state.getConfig().getWakeUp());
        }
        if (soundEnabled == null && state.getConfig().isSoundEnabled() != null) {
            withDefaultSound(state.getConfig().isSoundEnabled());
        }
        // The three light checks run in order, and each passes the two current values back into
        // withLights, so a slot already set stays as it is. For example, with only lightOnMs set,
        // colour and off time come from config and the on time is kept.
        if (lightColorArgb == null && state.getConfig().getLightColorArgb() != null) {
            withLights(state.getConfig().getLightColorArgb(), lightOnMs, lightOffMs);
        }
        if (lightOnMs == null && state.getConfig().getLightOnMs() != null) {
            withLights(lightColorArgb, state.getConfig().getLightOnMs(), lightOffMs);
        }
        if (lightOffMs == null && state.getConfig().getLightOffMs() != null) {
            withLights(lightColorArgb, lightOnMs, state.getConfig().getLightOffMs());
        }
        // Only fills the channel when none was set and the config supplies one.
        if (channelID == null) {
            if (state.getConfig().getChannelID() != null)
                withChannel(state.getConfig().getChannelID());
        }

        state.save();
    }

    public boolean isRemote() {
        return remote;
    }

    public NotificationInfo withRemote(boolean remote) {
        this.remote = remote;
        return this;
    }

    public boolean shouldWakeUp() {
        // Reads null as true, so an unset wake-up flag with no config value still wakes.
        return wakeUp == null || wakeUp.booleanValue();
    }

    public NotificationInfo withWakeUp(boolean wakeUp) {
        this.wakeUp = wakeUp;
        return this;
    }


    public Map<String, Object> getExtras() {
        return extras;
    }

    public boolean hasExtra(String name) {
        return this.extras != null && this.extras.containsKey(name);
    }

    public boolean getExtra(String name, boolean defaultValue) {
        // Only a stored Boolean counts; a missing key, a null value, a null map or a value of
        // another type all give defaultValue.
        if (this.extras != null) {
            Object value = this.extras.get(name);
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
        }
        return defaultValue;
    }

    public int getExtra(String name, int defaultValue) {
        if (this.extras != null) {
            Object value = this.extras.get(name);
            // Any Number is accepted and narrowed. After a JSON round trip, Gson reads numbers
            // inside a Map<String, Object> as Double, so a stored 5 comes back as 5.0 and yields 5
            // here.
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
        }
        return defaultValue;
    }

    public long getExtra(String name, long defaultValue) {
        if (this.extras != null) {
            Object value = this.extras.get(name);
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
        }
        return defaultValue;
    }

    public float getExtra(String name, float defaultValue) {
        if (this.extras != null) {
            Object value = this.extras.get(name);
            if (value instanceof Number) {
                return ((Number) value).floatValue();
            }
        }
        return defaultValue;
    }

    public double getExtra(String name, double defaultValue) {
        if (this.extras != null) {
            Object value = this.extras.get(name);
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
        }
        return defaultValue;
    }

    public String getExtra(String name, String defaultValue) {
        if (this.extras != null) {
            Object value = this.extras.get(name);
            if (value instanceof String) {
                return (String) value;
            }
        }
        return defaultValue;
    }

    public Object getExtra(String name, Object defaultValue) {
        if (this.extras != null) {
            Object value = this.extras.get(name);
            // A key that is present but mapped to null also yields defaultValue.
            return value != null ? value : defaultValue;
        }
        return defaultValue;
    }

    public NotificationInfo withExtras(Map<String, Object> extras) {
        // Keeps the caller's map itself, not a copy.
        this.extras = extras;
        return this;
    }

    public NotificationInfo withExtra(String key, Object value) {
        // Creates the map lazily. Once withExtras has run, new entries go into the caller's map.
        if (this.extras == null) {
            this.extras = new HashMap<>();
        }
        this.extras.put(key, value);
        return this;
    }

    public NotificationInfo withCustomNotification(@NonNull CustomNotification custom) {
        this.customNotification = custom;
        return this;
    }

    public NotificationInfo withAnalyticsData(Map<String, String> analyticsData) {
        this.analyticsData = analyticsData;
        return this;
    }

    /**
     * Java deserialization runs no field initializer, so the empty list is set here as fromJson's
     * initializer sets it.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        delayInMillis = new ArrayList<>();
    }


    public boolean isTimestamped() {
        // A delay list set with the withDelay methods is transient, so after any round trip this
        // reports false.
        return !this.delayInMillis.isEmpty();
    }

    Long getSchedule() {
        return schedule;
    }

    void setSchedule(Long schedule) {
        this.schedule = schedule;
    }

    public String getChannelID() {
        return channelID;
    }

    public NotificationInfo withChannel(String channelID) {
        this.channelID = channelID;
        return this;
    }

    public boolean hasRequiredElements() {
        // Needs a non-zero small icon. Without a custom notification it also needs non-empty title
        // and text; with one, the decision is left to its own hasRequiredElements.
        return smallIcon != 0
                && (
                customNotification == null ?
                        !TextUtils.isEmpty(title) && !TextUtils.isEmpty(text)
                        : customNotification.hasRequiredElements()
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NotificationInfo that = (NotificationInfo) o;

        // Only id is compared, so every instance not yet given an id (id 0) equals every other.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "NotificationInfo[id=%d]", id);
    }

    public String toJson(Context context) {
        // Must run before toJson so the resource name fields are current when Gson writes them.
        prepareForSerialization(context);
        return GSON.toJson(this);
    }

    public static NotificationInfo fromJson(String json, Context context) {
        // Null or empty input gives null and no Gson call is made. Otherwise the icon ids are
        // re-resolved from the stored names before the object is returned.
        NotificationInfo info = TextUtils.isEmpty(json) ? null : GSON.fromJson(json, NotificationInfo.class);
        if (info != null) {
            info.repairAfterSerialization(context);
        }
        return info;
    }

    public static NotificationInfo fromBundle(Bundle b, Context context) {
        // A null Bundle, or one without TAG, ends in null through fromJson's empty check.
        return b == null ? null : fromJson(b.getString(TAG), context);
    }

    public static NotificationInfo fromIntent(Intent i, Context context) {
        // An intent with no extras passes null to fromBundle, which returns null.
        return i == null ? null : fromBundle(i.getExtras(), context);
    }


}
