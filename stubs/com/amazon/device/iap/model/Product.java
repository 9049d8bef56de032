/*
 * Only SKU, title, price and type, fewer fields than the SDK's Product.
 */
package com.amazon.device.iap.model;

/**
 * Stand-in for the Amazon Appstore SDK's model (the SDK is not served).
 */
public class Product {

    private final String sku;
    private final String title;
    private final String price;
    private final ProductType productType;

    public Product(String sku, String title, String price, ProductType productType) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.productType = productType;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public ProductType getProductType() {
        return productType;
    }
}
