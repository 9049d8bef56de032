package com.amazon.device.iap.model;

/**
 * Stand-in for the Amazon Appstore SDK's model (the SDK is not served).
 */
public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
