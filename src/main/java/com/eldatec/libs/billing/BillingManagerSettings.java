/*
 * Mutable holder that BillingManagerFactory reads. The store type is set by the constructor or by
 * the select methods, and the last call wins. Store values go into an untyped map under string
 * keys that the factory reads: productsKey, publicKey, skuWhiteList, receiptVerifier,
 * customPlayerIdProvider, and the Xiaomi keys.
 */
package com.eldatec.libs.billing;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * What BillingManagerFactory builds the selected store's billing from.
 */
public class BillingManagerSettings {

    /**
     * A null type means no store, and the factory then returns null.
     */
    private BillingManagerFactory.BillingManagerType type;
    private final Context context;
    /**
     * Putting a key again replaces its value. Value types are checked only when the factory casts
     * them.
     */
    private final Map<String, Object> properties = new HashMap<>();
    private BillingAnalytics billingAnalytics;
    private BillingListener billingListener;
    /**
     * False unless setDebug is called; it is passed on to the Google, CafeBazaar and Xiaomi
     * billing.
     */
    private boolean debug;

    public BillingManagerSettings(BillingManagerFactory.BillingManagerType type, Context context) {
        this.type = type;
        this.context = context;
    }

    public void selectGoogle() {
        type = BillingManagerFactory.BillingManagerType.GOOGLE;
    }

    public void selectAmazon() {
        type = BillingManagerFactory.BillingManagerType.AMAZON;
    }

    public void selectCafeBazaar() {
        type = BillingManagerFactory.BillingManagerType.CAFEBAZAAR;
    }

    public void selectXiaomi() {
        type = BillingManagerFactory.BillingManagerType.XIAOMI;
    }

    public BillingManagerFactory.BillingManagerType getType() {
        return type;
    }

    public Context getContext() {
        return context;
    }

    public void putProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public BillingAnalytics getBillingAnalytics() {
        return billingAnalytics;
    }

    public void setBillingAnalytics(BillingAnalytics billingAnalytics) {
        this.billingAnalytics = billingAnalytics;
    }

    public BillingListener getBillingListener() {
        return billingListener;
    }

    public void setBillingListener(BillingListener billingListener) {
        this.billingListener = billingListener;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
