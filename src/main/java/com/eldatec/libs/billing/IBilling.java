/*
 * The contract each store's billing implements. In GoogleBillingV3 the update, consume and reset
 * calls return at once and report through BillingListener, while the get calls return whatever was
 * last loaded.
 */
package com.eldatec.libs.billing;

import android.app.Activity;
import android.content.Intent;

import com.eldatec.libs.billing.internal.ConsumeOperation;

import java.util.List;
import java.util.Map;

/**
 * One store's billing, driven by BillingManager.
 */
public interface IBilling {

    void updateProductsList();

    void updatePurchasesList();

    boolean checkIfBillingIsAvailable();

    void requestPurchase(String productId, Activity activity);

    void requestPurchase(String productId, Activity activity, String gameLocation, Map<String, String> customTrackingParams);

    void consumeProduct(ConsumeOperation consumeOperation);

    void requestSubscription(String productId, Activity activity);

    void requestSubscription(String productId, Activity activity, String gameLocation, Map<String, String> customTrackingParams, String[] idsToReplace);

    void resetSubscriptionExpirations();

    /**
     * For GoogleBillingV3 a purchase completes only when the host forwards its activity result
     * here.
     */
    void handleActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();

    List<ProductInfo> getProductsList();

    ProductInfo getProduct(String productId);

    List<PurchaseInfo> getPurchases();

    PurchaseInfo getPurchase(String productId);
}
