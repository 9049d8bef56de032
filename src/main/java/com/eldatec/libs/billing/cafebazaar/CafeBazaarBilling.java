/*
 * Implements IBilling with methods that take no action: the constructor keeps none of its
 * arguments, checkIfBillingIsAvailable returns false, and every getter returns null. The one
 * method with a body, initBuyIntent, builds a service-binding intent and does not bind or start
 * it.
 */
package com.eldatec.libs.billing.cafebazaar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.eldatec.libs.billing.BillingAnalytics;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.CustomPlayerIdProvider;
import com.eldatec.libs.billing.IBilling;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.billing.google.ReceiptVerifierServer;
import com.eldatec.libs.billing.internal.ConsumeOperation;

import java.util.List;
import java.util.Map;

public class CafeBazaarBilling implements IBilling {

    /**
     * No argument is stored or checked, so null arguments are accepted.
     */
    public CafeBazaarBilling(Context context,
                             List<String> products,
                             String key,
                             BillingAnalytics billingAnalytics,
                             BillingListener listener,
                             ReceiptVerifierServer receiptServer,
                             List<String> verifierWhitelist,
                             String fiu,
                             CustomPlayerIdProvider customPlayerIdProvider,
                             boolean debug) {
    }

    @Override
    public void updateProductsList() {
    }

    @Override
    public void updatePurchasesList() {
    }

    @Override
    public boolean checkIfBillingIsAvailable() {
        // Always false, so callers that check availability first won't go on to purchase.
        return false;
    }

    @Override
    public void requestPurchase(String productId, Activity activity) {
    }

    @Override
    public void requestPurchase(String productId, Activity activity, String gameLocation, Map<String, String> customTrackingParams) {
    }

    @Override
    public void consumeProduct(ConsumeOperation consumeOperation) {

    }

    @Override
    public void requestSubscription(String productId, Activity activity) {
    }

    @Override
    public void requestSubscription(String productId, Activity activity, String gameLocation, Map<String, String> customTrackingParams, String[] idsToReplace) {

    }

    @Override
    public void resetSubscriptionExpirations() {

    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onDestroy() {
    }

    @Override
    public List<ProductInfo> getProductsList() {
        // Null rather than an empty list, so callers must check for null.
        return null;
    }

    @Override
    public ProductInfo getProduct(String productId) {
        return null;
    }

    @Override
    public List<PurchaseInfo> getPurchases() {
        return null;
    }

    @Override
    public PurchaseInfo getPurchase(String productId) {
        return null;
    }

    public Intent initBuyIntent() {
        // The action names the billing service to bind to, and setPackage makes the intent
        // explicit so only that package's service can match it.
        Intent serviceToBindTo = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND");
        serviceToBindTo.setPackage("com.farsitel.bazaar");
        return serviceToBindTo;
    }
}
