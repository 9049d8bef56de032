/*
 * Decorator whose only state besides the wrapped listener is a manager attached later through
 * setBillingManager. The wrapper can be built first and wired to the manager afterwards.
 */
package com.eldatec.libs.billing.utils;

import android.content.Context;

import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.PurchaseInfo;

/**
 * Hands every callback on to the listener it wraps; a successful purchase also marks the paying
 * user on the manager.
 */
public class BroadcastBillingListener implements BillingListener {

    private final BillingListener listener;
    /**
     * Null until setBillingManager is called, so successful purchases reported before that do not
     * mark the paying user.
     */
    private BillingManager billingManager;

    public BroadcastBillingListener(Context context, BillingListener listener) {
        this.listener = listener;
    }

    /**
     * Can be called again to swap the manager, or with null to stop marking paying users.
     */
    public void setBillingManager(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public void onBillingStarted(boolean successful) {
        listener.onBillingStarted(successful);
    }

    @Override
    public void onProductsUpdateFinished(boolean succeded) {
        listener.onProductsUpdateFinished(succeded);
    }

    @Override
    public void onPurchasesUpdateFinished(boolean succeded) {
        listener.onPurchasesUpdateFinished(succeded);
    }

    @Override
    public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult purchaseResult) {
        // The paying flag is set before the wrapped listener is told, so code in that callback
        // already sees the user marked; any result other than SUCCESS leaves the flag untouched.
        if (purchaseResult == PurchaseResult.SUCCESS && billingManager != null) {
            billingManager.setPayingUser(true);
        }
        listener.onPurchaseFinished(purchaseInfo, purchaseResult);
    }

    @Override
    public void onConsumeFinished(String productId, boolean succeded) {
        listener.onConsumeFinished(productId, succeded);
    }

    @Override
    public void onCancelProduct(String productId) {
        listener.onCancelProduct(productId);
    }

    @Override
    public void onRefundProduct(String productId) {
        listener.onRefundProduct(productId);
    }

    @Override
    public void onException(Exception e) {
        listener.onException(e);
    }

    @Override
    public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
        listener.onSubscriptionExpirationUpdated(purchaseInfo);
    }
}
