/*
 * Tracks whether the app must ask the user for GDPR consent, and tells registered parties when
 * that answer changes. One shared instance is created by Builder.build and read through
 * getInstance. On creation it restores the stored consent from shared preferences, then reads on a
 * background thread whether the device limits ad tracking. That result is posted back to the main
 * looper, where queued resolution callbacks and change listeners are fired. grantConsent and
 * revokeConsent persist the user's choice and run the same notifications.
 */
package com.eldatec.libs.gdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.WorkerThread;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class GDPRHelper {

    public enum ConsentStatus {
        Unknown(0),
        NotApplicable(1),
        Granted(2),
        NotGranted(3);

        private final int value;

        ConsentStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Indexes values() by position, so it matches getValue only because each value equals its
         * ordinal; an int outside 0..3 throws ArrayIndexOutOfBoundsException.
         */
        public static ConsentStatus valueOf(int val) {
            return ConsentStatus.values()[val];
        }
    }

    private static final String SHARED_PREFERENCES_TAG = "TFGGdprHelper";
    private static final String SHARED_PREFERENCES_GDPR_CONSENT = "TFG_GDPR_CONSENT_VALUE";

    /**
     * Stays null until the first build, so getInstance returns null before that.
     */
    private static GDPRHelper instance;

    public static class Builder {
        private Set<OnShouldAskForConsentListener> listeners;
        private List<OnConsentResolvedCallback> callbacks;
        private Context context;
        private boolean useAmazonLib;

        public Builder(Context context) {
            listeners = new HashSet<OnShouldAskForConsentListener>();
            callbacks = new ArrayList<OnConsentResolvedCallback>();
            this.context = context;
            this.useAmazonLib = false;
        }

        public void addOnConsentResolvedCallback(OnConsentResolvedCallback callback) {
            if (callback != null) {
                callbacks.add(callback);
            }
        }

        public void addListener(OnShouldAskForConsentListener listener) {
            if (listener != null) {
                listeners.add(listener);
            }
        }

        public void withAmazon() {
            useAmazonLib = true;
        }

        /**
         * Only the first build creates the instance, so a later Builder's context and withAmazon
         * are ignored; its listeners and callbacks are still added to the existing instance.
         */
        public GDPRHelper build() {
            if (instance == null) {
                instance = new GDPRHelper(context, useAmazonLib);
            }

            for (OnShouldAskForConsentListener listener : listeners) {
                instance.addListener(listener);
            }

            for (OnConsentResolvedCallback callback : callbacks) {
                instance.addOnConsentResolvedCallback(callback);
            }

            return instance;
        }
    }

    public static GDPRHelper getInstance() {
        return instance;
    }

    // 28 countries that require consent
    private String gdprCountryCodes[] = {
            "AT", "BE", "BG", "HR", "CY", "CZ",
            "DK", "EE", "FI", "FR", "DE", "GR",
            "HU", "IE", "IT", "LV", "LT", "LU",
            "MT", "NL", "PL", "PT", "RO", "SK",
            "SI", "ES", "SE", "GB"
    };
    /**
     * Gives constant-time lookups of the locale country against the codes above.
     */
    private Set<String> gdprCountryCodesSet;
    private SharedPreferences sharedPreferences;
    /**
     * Null until the first fetch finishes; while null, ad tracking counts as not enabled and
     * resolution callbacks stay queued.
     */
    private Boolean isAdTrackingLimited;
    private ConsentStatus currentConsent;
    private final Set<OnShouldAskForConsentListener> listeners;
    private final List<OnConsentResolvedCallback> callbacks;
    private boolean lastShouldAskForConsentValue;
    /**
     * Starts null, so the first checkAndTriggerListeners always fires gdprConsentStatusUpdated.
     */
    private ConsentStatus lastConsentStatus;
    private boolean useAmazonLib;

    private GDPRHelper(Context context, boolean useAmazon) {
        gdprCountryCodesSet = new HashSet<>(Arrays.asList(gdprCountryCodes));
        sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE);
        listeners = new HashSet<OnShouldAskForConsentListener>();
        callbacks = new LinkedList<OnConsentResolvedCallback>();
        isAdTrackingLimited = null;
        useAmazonLib = useAmazon;
        loadConsent();
        // Always false here, because the ad tracking flag has not been fetched yet.
        lastShouldAskForConsentValue = shouldAskForConsent();
        lastConsentStatus = null;
        updateADID(context);
    }

    /**
     * Call from the onStart of every activity so we get the latest ability to track or not
     */
    public void onActivityStart(Context context) {
        updateADID(context);
    }

    private void updateADID(final Context context) {
        // Captured on the calling thread so the notifications run on the main looper, not on the
        // worker.
        final Handler originalHandler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This is a blocking lookup, which is why it runs on its own thread.
                fetchAdID(context);
                originalHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkAndTriggerCallbacks();
                        checkAndTriggerListeners();
                    }
                });
            }
        }).start();
    }

    /**
     * Convenience method when the consent has been granted. Not necesary to call if not GDPR location
     */
    public void grantConsent() {
        // Repeated grants neither rewrite preferences nor fire notifications.
        if (currentConsent != ConsentStatus.Granted) {
            currentConsent = ConsentStatus.Granted;
            saveConsent();
            checkAndTriggerCallbacks();
            checkAndTriggerListeners();
        }
    }

    public ConsentStatus getCurrentConsent() {
        // A stored Granted or NotGranted wins; otherwise the value is derived. For example, with
        // nothing stored, locale country "DE" and tracking not limited, this gives Unknown; with
        // country "US" it gives NotApplicable.
        return currentConsent != ConsentStatus.Unknown ? currentConsent : isAdIDTrackingEnabled() && checkIfGDPRLocation() ? ConsentStatus.Unknown : ConsentStatus.NotApplicable;
    }

    /**
     * Convenience method when the consent has been revoked. Not necesary to call if not GDPR location
     */
    public void revokeConsent() {
        if (currentConsent != ConsentStatus.NotGranted) {
            currentConsent = ConsentStatus.NotGranted;
            saveConsent();
            checkAndTriggerCallbacks();
            checkAndTriggerListeners();
        }
    }

    /**
     * On start we'll determine if we can track the user's ADID or not. If we cannot then we
     * don't need to ask for consent. But if we can then we need to check if we're in a GDPR
     * country location (determined by the locale country).
     * <p>
     * If it is, and we don't know if the consent was granted, then we return true.
     * <p>
     * If any of the prior conditions is false, then we return false as we don't need to ask
     * for consent.
     *
     * @return If we need to ask for consent or not
     */
    public boolean shouldAskForConsent() {
        // Before the ad tracking fetch completes this is false, and any explicit grant or revoke
        // also makes it false.
        return checkIfGDPRLocation() && isAdIDTrackingEnabled() && (currentConsent == ConsentStatus.Unknown || currentConsent == ConsentStatus.NotApplicable);
    }

    private boolean isAdIDTrackingEnabled() {
        return isAdTrackingLimited != null && !isAdTrackingLimited;
    }

    public Boolean checkIfGDPRLocation() {
        // Uses the device's default locale country, not the user's physical position.
        String locale = Localization.getLocaleCountry();
        return gdprCountryCodesSet.contains(locale);
    }

    public void addOnConsentResolvedCallback(OnConsentResolvedCallback callback) {
        // Queued while the tracking flag is unknown or consent is still pending; otherwise the
        // callback runs at once. Null callbacks are dropped.
        if (isAdTrackingLimited == null || shouldAskForConsent() || callback == null) {
            if (callback != null) {
                callbacks.add(callback);
            }
        } else {
            callback.onConsentResolved(getCurrentConsent());
        }
    }

    public void addListener(OnShouldAskForConsentListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(OnShouldAskForConsentListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    private void saveConsent() {
        // Stores the ordinal, which loadConsent maps back through valueOf(int).
        sharedPreferences.edit().putInt(SHARED_PREFERENCES_GDPR_CONSENT, currentConsent.ordinal()).apply();
    }

    private void loadConsent() {
        // Falls back to Unknown when nothing has been saved.
        currentConsent = ConsentStatus.valueOf(sharedPreferences.getInt(SHARED_PREFERENCES_GDPR_CONSENT, ConsentStatus.Unknown.ordinal()));
    }

    private void checkAndTriggerCallbacks() {
        // Each queued callback fires once with the resolved status and is then removed.
        if (isAdTrackingLimited != null && !shouldAskForConsent()) {
            for (OnConsentResolvedCallback c : callbacks) {
                c.onConsentResolved(getCurrentConsent());
            }
            callbacks.clear();
        }
    }

    private void checkAndTriggerListeners() {
        // Compares the effective status, so a locale or tracking change can fire listeners without
        // any stored consent change.
        if (lastConsentStatus != getCurrentConsent()) {
            lastConsentStatus = getCurrentConsent();
            triggerConsentStatusListeners();
        }

        // Fires only when the boolean flips, for example from false to true once the fetch shows
        // tracking is allowed in a listed country.
        if (lastShouldAskForConsentValue != shouldAskForConsent()) {
            lastShouldAskForConsentValue = shouldAskForConsent();
            triggerShouldAskListeners();
        }
    }

    private void triggerConsentStatusListeners() {
        for (OnShouldAskForConsentListener l : listeners) {
            l.gdprConsentStatusUpdated(getCurrentConsent());
        }
    }

    private void triggerShouldAskListeners() {
        for (OnShouldAskForConsentListener l : listeners) {
            l.shouldAskForConsentUpdated(shouldAskForConsent());
        }
    }

    @WorkerThread
    private void fetchAdID(Context context) {
        try {
            if (useAmazonLib) {
                // A non-zero setting means tracking is limited; Settings.Secure.getInt throws if
                // the setting is absent, which lands in the catch.
                isAdTrackingLimited = Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking") != 0;
            } else {
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                isAdTrackingLimited = idInfo.isLimitAdTrackingEnabled();
            }
        } catch (Exception e) {
            // Any failure counts as limited tracking, so consent is then not asked for.
            isAdTrackingLimited = true;
            e.printStackTrace();
        }
    }
}
