package com.eldatec.libs.billing;

/**
 * A product as the store lists it. The currency code and description are taken but not kept: no
 * caller reads them.
 */
public class ProductInfo {

    private final String sku;
    private final String price;
    private final String name;

    public ProductInfo(String sku, String price, String currencyCode, String name, String description) {
        this.sku = sku;
        this.price = price;
        this.name = name;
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
