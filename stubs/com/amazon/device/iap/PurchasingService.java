package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Amazon Appstore SDK's PurchasingService (the SDK is not served). It answers on
 * the main looper from the products, each with its type, and receipts its host gives it. A
 * purchase answers FAILED, unpaid, unless a test's own call to payNextPurchase pays it.
 */
public class PurchasingService {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Map<String, Product> products = new LinkedHashMap<>();
    private static final List<Receipt> receipts = new ArrayList<>();
    private static final List<String> fulfilled = new ArrayList<>();
    private static PurchasingListener listener;
    private static boolean payNextPurchase;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getProductData(final Set<String> skus) {
        final Map<String, Product> found = new HashMap<>();
        for (String sku : skus) {
            if (products.containsKey(sku)) found.put(sku, products.get(sku));
        }
        handler.post(() -> listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found)));
    }

    public static void getPurchaseUpdates(boolean reset) {
        final List<Receipt> all = new ArrayList<>(receipts);
        handler.post(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, all)));
    }

    public static void purchase(String sku) {
        // A payment is for the very next request only, whatever its answer
        boolean paid = payNextPurchase;
        payNextPurchase = false;
        PurchaseResponse response;
        if (!products.containsKey(sku)) {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.INVALID_SKU, null);
        } else if (owns(sku)) {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null);
        } else if (paid) {
            Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, new Date(), false);
            receipts.add(receipt);
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt);
        } else {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null);
        }
        final PurchaseResponse answer = response;
        handler.post(() -> listener.onPurchaseResponse(answer));
    }

    private static boolean owns(String sku) {
        // A consumable is owned until its receipt is fulfilled, an entitlement or subscription for good
        boolean consumable = products.get(sku).getProductType() == ProductType.CONSUMABLE;
        for (Receipt receipt : receipts) {
            if (receipt.getSku().equals(sku) && !receipt.isCanceled()
                    && !(consumable && fulfilled.contains(receipt.getReceiptId()))) return true;
        }
        return false;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) fulfilled.add(receiptId);
    }

    // The host's side of the stand-in

    public static void addProduct(Product product) {
        products.put(product.getSku(), product);
    }

    /** The next purchase request is paid. */
    public static void payNextPurchase() {
        payNextPurchase = true;
    }

    /** The purchases of this SKU are revoked. */
    public static void revoke(String sku) {
        for (int i = 0; i < receipts.size(); i++) {
            Receipt receipt = receipts.get(i);
            if (receipt.getSku().equals(sku)) receipts.set(i, new Receipt(receipt.getReceiptId(), sku, receipt.getPurchaseDate(), true));
        }
    }

    public static List<String> getFulfilledReceipts() {
        return new ArrayList<>(fulfilled);
    }

    /** Back to no products, receipts or paid purchase. */
    public static void reset() {
        products.clear();
        receipts.clear();
        fulfilled.clear();
        payNextPurchase = false;
    }
}
