package com.eldatec.libs.billing;

/**
 * A product as the store lists it.
 */
public class ProductInfo {

    private final String sku;
    private final String price;
    private final String currencyCode;
    private final String name;
    private final String description;

    public ProductInfo(String sku, String price, String currencyCode, String name, String description) {
        this.sku = sku;
        this.price = price;
        this.currencyCode = currencyCode;
        this.name = name;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getName() {
        return name;
    }
}
