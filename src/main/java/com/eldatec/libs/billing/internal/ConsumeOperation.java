/*
 * Immutable holder for a single product id, set once in the constructor.
 */
package com.eldatec.libs.billing.internal;

public class ConsumeOperation {

    private final String productId;

    public ConsumeOperation(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
