/*
 * Wraps one billing provider (IBilling), chosen at build time, behind a facade that the app
 * reaches through a static singleton. Builder gathers the provider choice, listeners, analytics
 * and properties into BillingManagerSettings. build() then has BillingManagerFactory create the
 * provider, constructs the manager (which registers itself as the instance) and wires a
 * BroadcastBillingListener built around the ListenersWrapper fan-out. The paying-user flag is kept
 * in memory, persisted to private SharedPreferences and exposed to analytics through a header
 * modifier. init(context) must be followed by build() before getInstance() is used, or getInstance
 * throws.
 */
package com.eldatec.libs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.eldatec.libs.analytics.AnalyticsHeaderModifier;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.google.GoogleBillingV3;
import com.eldatec.libs.billing.google.ReceiptVerifierServer;
import com.eldatec.libs.billing.google.TfgReceiptVerifierServer;
import com.eldatec.libs.billing.internal.ConsumeOperation;
import com.eldatec.libs.billing.utils.BroadcastBillingListener;
import com.eldatec.libs.billing.xiaomi.XiaomiBilling;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BillingManager {
    /**
     * Preference file name and key for the persisted paying-user flag; changing either makes
     * previously stored values unreadable, so the constructor would fall back to false.
     */
    static final String PREFS_NAME = "bm";

    static final String PREF_PAYING_USER = "pu";
    /**
     * Set once from the factory; every delegating method checks it for null, so a manager without
     * a provider returns false, null or an empty list, or does nothing, instead of throwing.
     */
    private final IBilling billing;
    private final SharedPreferences sharedPrefs;

    /**
     * The same wrapper the builder filled and handed to the BroadcastBillingListener, so listeners
     * added later through addListener sit in the set that listener was built with.
     */
    private ListenersWrapper listenersWrapper;

    private boolean payingUser;

    private static BillingManager instance;

    /**
     * A null payingUser means withPayingUser was never called, so the stored value (default false)
     * is restored; a non-null value overrides it and is written back. Assigning instance here
     * makes the most recently constructed manager the one getInstance returns.
     */
    private BillingManager(Context context, IBilling billing, @Nullable Boolean payingUser, @NonNull ListenersWrapper listenersWrapper) {
        this.billing = billing;
        sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        this.listenersWrapper = listenersWrapper;
        if (payingUser == null) {
            this.payingUser = sharedPrefs.getBoolean(PREF_PAYING_USER, false);
        } else {
            setPayingUser(payingUser);
        }

        instance = this;
    }

    public void addListener(BillingListener listener) {
        listenersWrapper.add(listener);
    }

    /**
     * Returns true only when the listener was registered and is now gone; null or an unknown
     * listener gives false.
     */
    public boolean removeListener(BillingListener listener) {
        return listenersWrapper.remove(listener);
    }

    public boolean checkIfBillingIsAvailable() {
        // With no provider, billing is reported as unavailable.
        return billing != null ? billing.checkIfBillingIsAvailable() : false;
    }

    public void requestPurchase(String productId, Activity activity) {
        if (billing != null) {
            billing.requestPurchase(productId, activity);
        }
    }

    /**
     * Same as the two-argument form, but also forwards the game location and custom tracking map
     * to the provider.
     */
    public void requestPurchase(String productId, Activity activity, String gameLocation, Map<String, String> customTrackingParams) {
        if (billing != null) {
            billing.requestPurchase(productId, activity, gameLocation, customTrackingParams);
        }
    }

    public void consumeProduct(String productId) {
        if (billing != null) {
            // The product id is wrapped in a new ConsumeOperation for each call, so consuming the
            // same id twice creates two operations.
            ConsumeOperation operation = new ConsumeOperation(productId);

            billing.consumeProduct(operation);
        }
    }

    public void requestSubscription(String productId, Activity activity) {
        if (billing != null) {
            billing.requestSubscription(productId, activity);
        }
    }

    /**
     * oldProductsId is passed through unchanged; the four-argument overload below passes null for
     * it.
     */
    public void requestSubscription(String productId, Activity activity, String gameLocation, Map<String, String> customTrackingParams, String[] oldProductsId) {
        if (billing != null) {
            billing.requestSubscription(productId, activity, gameLocation, customTrackingParams, oldProductsId);
        }
    }

    public void requestSubscription(String productId, Activity activity, String gameLocation, Map<String, String> customTrackingParams) {
        requestSubscription(productId, activity, gameLocation, customTrackingParams, null);
    }

    public void resetSubscriptionExpirations() {
        Logger.log(this, "Checking null");
        if (billing != null) {
            Logger.log(this, "Calling reset subscription NOT NULL");
            billing.resetSubscriptionExpirations();
        }
    }

    public void updateProductsList() {
        if (billing != null) {
            billing.updateProductsList();
        }
    }

    public void updatePurchasesList() {
        if (billing != null) {
            billing.updatePurchasesList();
        }
    }

    public List<ProductInfo> getProductsList() {
        // A fresh empty list rather than null, so callers can iterate without a null check.
        return billing != null ? billing.getProductsList() : new ArrayList<ProductInfo>();
    }

    public List<PurchaseInfo> getPurchases() {
        return billing != null ? billing.getPurchases() : new ArrayList<PurchaseInfo>();
    }

    public ProductInfo getProduct(String productId) {
        return billing != null ? billing.getProduct(productId) : null;
    }

    public void logOnMiCenter() {
        if (billing != null) {
            ((XiaomiBilling) billing).authenticateOnMiCenter();
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (billing != null) {
            billing.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Any exception from the provider's teardown is swallowed, so this method never throws.
     */
    public void onDestroy() {
        if (billing != null) {
            try {
                billing.onDestroy();
            } catch (Exception exc) {
                // Do nothing.
            }
        }
    }

    public PurchaseInfo getPurchase(String productId) {
        return billing != null ? billing.getPurchase(productId) : null;
    }

    /**
     * Only GoogleBillingV3 supports payloads; any other provider, or a null one (instanceof on
     * null is false), throws UnsupportedOperationException.
     */
    public void setPayloadBuilder(final PayloadBuilder builder) {
        if(!(billing instanceof GoogleBillingV3)) {
            throw new UnsupportedOperationException("The custom payload feature only works with Google");
        }

        GoogleBillingV3 googleBilling = (GoogleBillingV3) billing;
        googleBilling.setPayloadBuilder(builder);
    }

    /**
     * Same provider check as setPayloadBuilder, with its own message.
     */
    public void setCustomPlayerIdProvider(final CustomPlayerIdProvider provider) {
        if(!(billing instanceof GoogleBillingV3)) {
            throw new UnsupportedOperationException("The custom player id feature only works with Google");
        }

        GoogleBillingV3 googleBilling = (GoogleBillingV3) billing;
        googleBilling.setCustomPlayerIdProvider(provider);
    }

    public boolean isPayingUser() {
        return payingUser;
    }

    /**
     * apply() writes asynchronously, so isPayingUser sees the new value at once while the file
     * write may finish later.
     */
    public void setPayingUser(boolean payingUser) {
        this.payingUser = payingUser;

        sharedPrefs.edit().putBoolean(PREF_PAYING_USER, payingUser).apply();
    }

    /**
     * Returns a builder rather than a manager; a repeated call only logs, and the next build()
     * replaces the singleton.
     */
    public static synchronized Builder init(Context context) {
        if (instance != null) {
            Logger.log(null, "BillingManager.init is being called more than once.");
        }

        return new InternalBuilder(context);
    }

    /**
     * Throws until some build() has constructed a manager.
     */
    public static BillingManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("You must init the support manager module before calling this method. Start by calling BillingManager.init(context).");
        }
        return instance;
    }

    /**
     * Fans each callback out to every registered listener. Because a set is used, duplicates are
     * stored once. The set is copied on write, so a listener may add or remove listeners from
     * inside a callback.
     */
    private static class ListenersWrapper implements BillingListener {

        private final Set<BillingListener> listeners = new CopyOnWriteArraySet<>();

        /**
         * Null listeners are logged and ignored rather than stored.
         */
        private void add(BillingListener listener) {
            if (listener == null) {
                Logger.log(this, "Tried to add a null listener");
            } else {
                listeners.add(listener);
            }
        }

        private boolean remove(BillingListener listener) {
            boolean removed;
            // Checks membership first so the result reports whether anything was removed.
            if (listener != null && listeners.contains(listener)) {
                listeners.remove(listener);
                removed = true;
            } else {
                removed = false;
            }
            return removed;
        }

        @Override
        public void onProductsUpdateFinished(boolean succeded) {
            // Iteration runs over a snapshot of the set, so a listener added during this dispatch
            // is not called for this event; an exception thrown by one listener stops the loop and
            // later listeners miss the event.
            for (BillingListener listener : listeners) {
                listener.onProductsUpdateFinished(succeded);
            }
        }

        @Override
        public void onPurchasesUpdateFinished(boolean succeded) {
            for (BillingListener listener : listeners) {
                listener.onPurchasesUpdateFinished(succeded);
            }
        }

        @Override
        public void onBillingStarted(boolean successful) {
            for (BillingListener listener : listeners) {
                listener.onBillingStarted(successful);
            }
        }

        @Override
        public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult purchaseResult) {
            for (BillingListener listener : listeners) {
                listener.onPurchaseFinished(purchaseInfo, purchaseResult);
            }
        }

        @Override
        public void onConsumeFinished(String productId, boolean succeded) {
            for (BillingListener listener : listeners) {
                listener.onConsumeFinished(productId, succeded);
            }
        }

        @Override
        public void onCancelProduct(String productId) {
            for (BillingListener listener : listeners) {
                listener.onCancelProduct(productId);
            }
        }

        @Override
        public void onRefundProduct(String productId) {
            for (BillingListener listener : listeners) {
                listener.onRefundProduct(productId);
            }
        }

        @Override
        public void onException(Exception e) {
            for (BillingListener listener : listeners) {
                listener.onException(e);
            }
        }

        @Override
        public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
            for (BillingListener listener : listeners) {
                listener.onSubscriptionExpirationUpdated(purchaseInfo);
            }
        }
    }

    /**
     * init returns this type but declared as Builder, so callers must cast or construct it
     * directly to reach withReceiptVerifierServer.
     */
    public static class InternalBuilder extends Builder {

        public InternalBuilder(Context context) {
            super(context);
        }

        /**
         * Calling this before withGoogle() or withCafeBazaar() keeps those methods from installing
         * their default TfgReceiptVerifierServer, since they only set one when the property is
         * null.
         */
        public InternalBuilder withReceiptVerifierServer(ReceiptVerifierServer receiptVerifierServer) {
            billingManagerSettings.putProperty("receiptVerifier", receiptVerifierServer);
            return this;
        }
    }

    public static class Builder {

        private final Context context;
        private Boolean payingUser;
        private ListenersWrapper listenersWrapper;
        private AnalyticsManager analyticsManager;
        private PayloadBuilder payloadBuilder;

        /**
         * Package-visible so InternalBuilder can write properties into the shared settings.
         */
        BillingManagerSettings billingManagerSettings;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            this.context = context;
            billingManagerSettings = new BillingManagerSettings(null, context);
        }

        /**
         * Required by build(); the same analytics manager is also wrapped in BillingAnalytics for
         * the settings.
         */
        public Builder withAnalytics(AnalyticsManager analyticsManager) {
            this.analyticsManager = analyticsManager;

            billingManagerSettings.setBillingAnalytics(new BillingAnalytics(analyticsManager));

            return this;
        }

        /**
         * Null listeners are skipped and the wrapper is created only on the first non-null one, so
         * if every listener passed was null, build() still fails its listener check.
         */
        public Builder withListener(BillingListener billingListener) {
            if (billingListener != null) {

                if (listenersWrapper == null) {
                    listenersWrapper = new ListenersWrapper();
                }

                listenersWrapper.add(billingListener);
            }

            return this;
        }

        public Builder withProducts(List<String> productsList) {
            billingManagerSettings.putProperty("productsKey", productsList);
            return this;
        }

        /**
         * Each provider selector first checks that none was chosen; for example, withGoogle(...)
         * followed by withAmazon() throws IllegalStateException in withAmazon.
         */
        public Builder withGoogle(String base64PublicKey, List<String> skuWhiteList) {
            checkManagerAlreadySelected();
            billingManagerSettings.selectGoogle();
            billingManagerSettings.putProperty("publicKey", base64PublicKey);
            billingManagerSettings.putProperty("skuWhiteList", skuWhiteList);

            // Installs the default verifier only when none was set earlier.
            if(billingManagerSettings.getProperty("receiptVerifier") == null) {
                billingManagerSettings.putProperty("receiptVerifier", new TfgReceiptVerifierServer());
            }

            return this;
        }

        /**
         * Writes the same property keys as withGoogle, so one provider's settings read them under
         * identical names.
         */
        public Builder withCafeBazaar(String base64PublicKey, List<String> skuWhiteList) {
            checkManagerAlreadySelected();
            billingManagerSettings.selectCafeBazaar();
            billingManagerSettings.putProperty("publicKey", base64PublicKey);
            billingManagerSettings.putProperty("skuWhiteList", skuWhiteList);

            if(billingManagerSettings.getProperty("receiptVerifier") == null) {
                billingManagerSettings.putProperty("receiptVerifier", new TfgReceiptVerifierServer());
            }

            return this;
        }

        public Builder withAmazon() {
            checkManagerAlreadySelected();
            billingManagerSettings.selectAmazon();
            return this;
        }

        /**
         * getType becomes non-null once any select method has run.
         */
        private void checkManagerAlreadySelected() {
            if (billingManagerSettings.getType() != null) {
                throw new IllegalStateException("Cannot use multiple billing providers");
            }
        }

        /**
         * Stored in a boxed field that stays null unless this is called, which lets the
         * constructor fall back to the persisted flag.
         */
        public Builder withPayingUser(boolean payingUser) {
            this.payingUser = payingUser;
            return this;
        }

        public Builder withDebug(boolean debug) {
            this.billingManagerSettings.setDebug(debug);
            return this;
        }

        /**
         * Only stored here and applied after construction, and only for the GOOGLE type; for other
         * providers it is dropped rather than triggering the exception setPayloadBuilder would
         * throw.
         */
        public Builder withPayloadBuilder(PayloadBuilder payloadBuilder) {
            this.payloadBuilder = payloadBuilder;
            return this;
        }

        /**
         * Unlike the payload builder, this goes straight into the settings and reaches the
         * factory.
         */
        public Builder withCustomPlayerId(CustomPlayerIdProvider customPlayerIdProvider) {
            billingManagerSettings.putProperty("customPlayerIdProvider", customPlayerIdProvider);
            return this;
        }

        /**
         * Requires at least one non-null listener, an analytics manager and a billing provider.
         * All are checked before anything is created.
         */
        public BillingManager build() {
            if (listenersWrapper == null) {
                throw new IllegalStateException("BillingListener required. Please call withListener().");
            }

            if (analyticsManager == null) {
                throw new IllegalStateException("AnalyticsManager required. Please call withAnalytics().");
            }

            if (billingManagerSettings.getType() == null) {
                throw new IllegalStateException("No billing provider specified. You need to call either withGoogle() or withAmazon().");
            }

            // The broadcast listener is put into the settings before the factory runs, so the
            // provider is created with it available.
            final BroadcastBillingListener billingListener = new BroadcastBillingListener(context, listenersWrapper);
            billingManagerSettings.setBillingListener(billingListener);

            final IBilling billing = BillingManagerFactory.createBillingManager(billingManagerSettings);

            // Constructing the manager also makes it the singleton, before the payload builder and
            // header modifier are attached.
            final BillingManager billingManager = new BillingManager(context, billing, payingUser, listenersWrapper);

            if (payloadBuilder != null && billingManagerSettings.getType().equals(BillingManagerFactory.BillingManagerType.GOOGLE)) {
                billingManager.setPayloadBuilder(payloadBuilder);
            }

            // The header value is read from the manager each time editHeader runs, so a later
            // setPayingUser change is reflected without re-registering.
            analyticsManager.addHeaderModifier(new AnalyticsHeaderModifier() {
                @Override
                public void editHeader(Map<String, String> header) {
                    header.put("is_paying_user", String.valueOf(billingManager.isPayingUser()));
                }
            });

            // Linked last because the listener had to exist before the provider, and the manager
            // could only be built after the provider.
            billingListener.setBillingManager(billingManager);

            return billingManager;
        }

        /**
         * appKey is stored under the same "publicKey" key that withGoogle and withCafeBazaar use
         * for their public key.
         */
        public Builder withXiaomi(String appId, String appKey, List<ProductInfo> consumablesList, List<ProductInfo> noConsumablesList) {
            checkManagerAlreadySelected();
            billingManagerSettings.selectXiaomi();
            billingManagerSettings.putProperty("appId", appId);
            billingManagerSettings.putProperty("publicKey", appKey);
            billingManagerSettings.putProperty("xiaomiConsumables", consumablesList);
            billingManagerSettings.putProperty("xiaomiNonConsumables", noConsumablesList);
            return this;
        }
    }
}
