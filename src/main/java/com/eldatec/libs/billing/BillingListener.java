/*
 * Callbacks through which a store's billing reports results; GoogleBillingV3 delivers all of them
 * on the main thread, except onBillingStarted(false) when the bind fails.
 */
package com.eldatec.libs.billing;

/**
 * What a store's billing reports back.
 */
public interface BillingListener {

    /**
     * The outcome passed with onPurchaseFinished. GoogleBillingV3 maps Play's code 7 to
     * PRODUCT_ALREADY_OWNED and code 4 to SKU_INVALID.
     */
    enum PurchaseResult {
        SUCCESS, FAILED, USER_CANCELED, PRODUCT_ALREADY_OWNED, SKU_INVALID
    }

    void onBillingStarted(boolean successful);

    void onProductsUpdateFinished(boolean succeded);

    void onPurchasesUpdateFinished(boolean succeded);

    void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult purchaseResult);

    void onConsumeFinished(String productId, boolean succeded);

    void onCancelProduct(String productId);

    void onRefundProduct(String productId);

    void onException(Exception e);

    void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo);
}
