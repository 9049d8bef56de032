/*
 * Holds a purchase's SKU, order id and token, which are fixed at construction. The subscription
 * flag is set only by the four-argument constructor, and the expiry stays mutable. GoogleBillingV3
 * reports failed purchases with a null order id and token.
 */
package com.eldatec.libs.billing;

/**
 * A purchase; for a subscription, its expiry time in milliseconds, 0 while unknown.
 */
public class PurchaseInfo {

    private final String sku;
    private final String orderId;
    private final String token;
    private boolean subscription;
    /**
     * Set after construction; GoogleBillingV3 fills it from the receipt verifier, and only for
     * whitelisted subscriptions.
     */
    private long subscriptionExpireTime;

    public PurchaseInfo(String sku, String orderId, String token) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
    }

    public PurchaseInfo(String sku, String orderId, String token, boolean subscription) {
        this(sku, orderId, token);
        this.subscription = subscription;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public boolean isSubscription() {
        return subscription;
    }

    public long getSubscriptionExpireTime() {
        return subscriptionExpireTime;
    }

    public void setSubscriptionExpireTime(long subscriptionExpireTime) {
        this.subscriptionExpireTime = subscriptionExpireTime;
    }
}
