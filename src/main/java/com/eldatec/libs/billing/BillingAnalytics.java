/*
 * Turns each step of a purchase or restore into one named analytics event through
 * AnalyticsManager.sendEvent, merging any custom tracking params with fixed keys. All failures
 * share the PurchaseFailed name and differ by the reason param.
 */
package com.eldatec.libs.billing;

import com.eldatec.libs.analytics.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends one analytics event for each step of the billing flows.
 */
public class BillingAnalytics {

    private final AnalyticsManager analyticsManager;

    public BillingAnalytics(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
    }

    /**
     * Copies params, so the caller's map is never changed. It then adds keysAndValues as key/value
     * pairs, and these override custom params that use the same key. A pair whose value is null is
     * skipped; for example, ("product_id", "gems", "order_id", null) adds only product_id. A
     * trailing key without a value is ignored.
     */
    private void send(String name, Map<String, String> params, String... keysAndValues) {
        Map<String, String> event = params == null ? new HashMap<String, String>() : new HashMap<>(params);
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                event.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        analyticsManager.sendEvent(name, event);
    }

    public void onPurchaseInitiated(String productId, String gameLocation, Map<String, String> customParams) {
        // A null gameLocation leaves game_location out of the event.
        send("PurchaseInitiated", customParams, "product_id", productId, "game_location", gameLocation);
    }

    public void onPurchaseSucceeded(String productId, String orderId, long purchaseTime, String state) {
        // purchaseTime is sent as its decimal string.
        send("PurchaseSucceeded", null, "product_id", productId, "order_id", orderId,
                "purchase_time", String.valueOf(purchaseTime), "state", state);
    }

    public void onPurchaseFlowCompleted(String productId, String orderId, Map<String, String> customParams) {
        // customParams go in first, so product_id and order_id win over custom keys with the same
        // names.
        send("PurchaseFlowCompleted", customParams, "product_id", productId, "order_id", orderId);
    }

    public void onPurchaseFailed_AlreadyProcessing(String productId, String gameLocation) {
        send("PurchaseFailed", null, "product_id", productId, "game_location", gameLocation, "reason", "already_processing");
    }

    public void onPurchaseFailed_ProductNotFound(String productId, String gameLocation) {
        send("PurchaseFailed", null, "product_id", productId, "game_location", gameLocation, "reason", "product_not_found");
    }

    public void onPurchaseFailed_UserCanceled(String productId) {
        send("PurchaseFailed", null, "product_id", productId, "reason", "user_canceled");
    }

    public void onPurchaseFailed_GeneralIssue(String productId, int errorCode, String errorMessage) {
        // error_code is always present, while a null errorMessage leaves error_message out.
        send("PurchaseFailed", null, "product_id", productId, "reason", "general_issue",
                "error_code", String.valueOf(errorCode), "error_message", errorMessage);
    }

    public void onRestorePurchasesSucceeded() {
        // Sends an event with no params.
        send("RestorePurchasesSucceeded", null);
    }

    public void onRestorePurchasesFailed(int errorCode, String errorMessage) {
        send("RestorePurchasesFailed", null, "error_code", String.valueOf(errorCode), "error_message", errorMessage);
    }
}
