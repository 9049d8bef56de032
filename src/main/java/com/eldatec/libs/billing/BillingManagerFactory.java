/*
 * Reads store values out of the settings' untyped property map by string key, casts them, and
 * passes them to the chosen store's constructor. Google and CafeBazaar take the same arguments,
 * including the first install id, while Amazon takes only the products and Xiaomi takes its own
 * product lists and app id.
 */
package com.eldatec.libs.billing;

import android.content.Context;

import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.billing.amazon.AmazonBilling;
import com.eldatec.libs.billing.cafebazaar.CafeBazaarBilling;
import com.eldatec.libs.billing.google.GoogleBillingV3;
import com.eldatec.libs.billing.google.ReceiptVerifierServer;
import com.eldatec.libs.billing.utils.BroadcastBillingListener;
import com.eldatec.libs.billing.xiaomi.XiaomiBilling;

import java.util.List;

/**
 * Builds the selected store's billing from the settings' properties.
 */
public class BillingManagerFactory {

    public enum BillingManagerType {
        GOOGLE, AMAZON, CAFEBAZAAR, XIAOMI
    }

    /**
     * @return null when no store is selected.
     */
    @SuppressWarnings("unchecked")
    public static IBilling createBillingManager(BillingManagerSettings settings) {
        // With no store selected nothing is built, so callers must handle a null result.
        if (settings.getType() == null) {
            return null;
        }
        Context context = settings.getContext();
        // These casts are unchecked. A value of the wrong type fails here or on first use, and a
        // missing key is simply passed on as null.
        List<String> products = (List<String>) settings.getProperty("productsKey");
        String key = (String) settings.getProperty("publicKey");
        List<String> whiteList = (List<String>) settings.getProperty("skuWhiteList");
        ReceiptVerifierServer verifier = (ReceiptVerifierServer) settings.getProperty("receiptVerifier");
        CustomPlayerIdProvider playerIdProvider = (CustomPlayerIdProvider) settings.getProperty("customPlayerIdProvider");
        switch (settings.getType()) {
            case GOOGLE:
                // Fetching the first install id here stores a new random one in preferences if
                // none exists yet.
                return new GoogleBillingV3(context, products, key, settings.getBillingAnalytics(), settings.getBillingListener(),
                        verifier, whiteList, AnalyticsInfoRetriever.getFirstInstallId(context), playerIdProvider, settings.isDebug());
            case CAFEBAZAAR:
                return new CafeBazaarBilling(context, products, key, settings.getBillingAnalytics(), settings.getBillingListener(),
                        verifier, whiteList, AnalyticsInfoRetriever.getFirstInstallId(context), playerIdProvider, settings.isDebug());
            case AMAZON:
                return new AmazonBilling(context, products, settings.getBillingAnalytics(), settings.getBillingListener());
            // Given the enum, only XIAOMI reaches this branch. The listener is cast to
            // BroadcastBillingListener, so any other listener type throws ClassCastException.
            default:
                return new XiaomiBilling(context, (List<ProductInfo>) settings.getProperty("xiaomiConsumables"),
                        (List<ProductInfo>) settings.getProperty("xiaomiNonConsumables"), key, (String) settings.getProperty("appId"),
                        settings.getBillingAnalytics(), (BroadcastBillingListener) settings.getBillingListener(), settings.isDebug());
        }
    }
}
