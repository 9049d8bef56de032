/*
 * Adapts the Amazon in-app purchasing service to IBilling. The constructor registers an inner
 * PurchasingListener; product, purchase-history and purchase requests are then sent
 * asynchronously, and their results come back through that listener. The listener fills
 * productsInfoList and productsPurchased and forwards each outcome to BillingListener and
 * BillingAnalytics. One operationInProgress flag lets only one request of any kind be pending: it
 * is set when a request is sent and cleared in the matching response callback, and a request made
 * meanwhile is refused with a failure callback. Per-product "Cancel" flags in SharedPreferences
 * record which revocations were already reported, so onCancelProduct fires once per revocation.
 */
package com.eldatec.libs.billing.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.eldatec.libs.billing.BillingAnalytics;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.IBilling;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.billing.internal.ConsumeOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AmazonBilling implements IBilling
{
    /**
     * Name of the private preferences file that holds the per-product "<productId>Cancel" flags.
     */
    private static final String BILLING_PREFERENCES =  "com.topfreegames.billing";

    /**
     * Starts empty and is replaced by a new list on each successful purchase-updates response,
     * never edited in place; getPurchases hands out this reference.
     */
    private List<PurchaseInfo> productsPurchased;
    /**
     * Stays null until a product data response carries non-null product data, so getProductsList
     * can return null.
     */
    private List<ProductInfo> productsInfoList;
    private BillingListener billingListener;
    private AmazonPurchasingListener purchasingListener;
    private SharedPreferences sharedPreferences;
    // Custom tracking parameters keyed by product id; an entry is removed when its purchase succeeds.
    private Map<String, Map<String, String>> customParamsByProductId;

    /**
     * Its order decides the order of productsInfoList; it is also the set of SKUs asked for.
     */
    private List<String> productIds;

    /**
     * Doubles as the availability answer: checkIfBillingIsAvailable returns its negation.
     */
    private boolean operationInProgress = false;
    /**
     * Product id of the purchase in flight; onPurchaseResponse reports against it instead of
     * reading the SKU from the receipt, which works only because at most one purchase is pending.
     */
    private String currentProductId = "";

    private final BillingAnalytics billingAnalytics;

    public AmazonBilling(Context context, List<String> productIds, BillingAnalytics billingAnalytics, BillingListener billingListener)
    {
        if(context==null)throw new IllegalArgumentException("Context cannot be null!");
        if(productIds==null)throw new IllegalArgumentException("Products cannot be null!");
        if(billingListener==null)throw new IllegalArgumentException("Listener cannot be null!");

        this.billingAnalytics = billingAnalytics;
        this.billingListener  = billingListener;
        this.productIds = productIds;

        productsPurchased = new ArrayList<>();

        purchasingListener = new AmazonPurchasingListener();

        sharedPreferences = context.getSharedPreferences(BILLING_PREFERENCES, Context.MODE_PRIVATE);

        customParamsByProductId = new HashMap<>();

        // Must come before any PurchasingService request, since every response is delivered to
        // this listener.
        PurchasingService.registerListener(context, purchasingListener);
        // Success is reported at once, without waiting for any response from the service.
        billingListener.onBillingStarted(true);
    }

    @Override public void updateProductsList() {
        // For example, calling this while a purchase is pending gives
        // onProductsUpdateFinished(false) without querying the store.
        if (!operationInProgress)
        {
            operationInProgress = true;
            // Copying into a HashSet drops duplicate ids before the query.
            PurchasingService.getProductData(new HashSet<>(productIds));
        }
        else if (billingListener != null)
        {
            billingListener.onProductsUpdateFinished(false);
        }
    }

    @Override public void updatePurchasesList() {
        if (!operationInProgress)
        {
            operationInProgress = true;
            // Passing true asks for the full receipt history rather than only changes since the
            // last call, so productsPurchased is rebuilt from all receipts.
            PurchasingService.getPurchaseUpdates(true);
        }
        else if (billingListener != null)
        {
            billingListener.onPurchasesUpdateFinished(false);
        }
    }

    @Override public boolean checkIfBillingIsAvailable() {
        return !operationInProgress;
    }

    @Override public void requestPurchase(String productId, Activity activity) {
        requestPurchase(productId, activity, null, null);
    }

    @Override public void requestPurchase(String productId, Activity activity, String location, Map<String, String> customParams) {
        boolean canPurchase = true;
        // A refused purchase is logged to analytics and then reported as FAILED with a
        // PurchaseInfo carrying only the product id.
        if (operationInProgress) {
            canPurchase = false;
            billingAnalytics.onPurchaseFailed_AlreadyProcessing(productId, location);
        }
        if(canPurchase)
        {
            operationInProgress = true;
            currentProductId = productId;
            PurchasingService.purchase(productId);
            // A copy is stored so later changes to the caller's map don't affect tracking; the
            // entry is removed only on success, so a failed purchase's params stay until the same
            // id is bought again.
            customParamsByProductId.put(productId, customParams != null ? new HashMap<>(customParams) : null);
            billingAnalytics.onPurchaseInitiated(productId, location, customParams);
        }
        else
        {
            PurchaseInfo info = new PurchaseInfo(productId, null, null);
            billingListener.onPurchaseFinished(info, BillingListener.PurchaseResult.FAILED);
        }
    }

    @Override public void requestSubscription(String productId, Activity activity) {
        // Same flow as a purchase, with no location or custom params.
        requestPurchase(productId, activity, null, null);
    }

    @Override public void requestSubscription(String productId, Activity activity, String location, Map<String, String> customParams, String[] idsToReplace) {
        // idsToReplace is not used; subscriptions take the one-time purchase flow.
        requestPurchase(productId, activity, location, customParams);
    }

    @Override
    public void resetSubscriptionExpirations() {

    }

    @Override public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override public void onDestroy() {

    }

    @Override public ProductInfo getProduct(String productId)
    {
        // Linear search by SKU; null when the list is not loaded or nothing matches. productId
        // must be non-null, as equals is called on it.
        if (productsInfoList != null) {
            for (int i = 0; i < productsInfoList.size(); i++)
                if (productId.equals(productsInfoList.get(i).getSku()))
                    return productsInfoList.get(i);
        }
        return null;
    }

    @Override public List<ProductInfo> getProductsList() {
        return productsInfoList;
    }

    @Override public List<PurchaseInfo> getPurchases() {
        return productsPurchased;
    }

    @Override
    public PurchaseInfo getPurchase(String productId) {
        return findPurchase(productsPurchased, productId);
    }

    private static PurchaseInfo findPurchase(List<PurchaseInfo> purchases, String productId)
    {
        // First match wins; productId must be non-null.
        for (PurchaseInfo purchase : purchases)
            if (productId.equals(purchase.getSku()))
                return purchase;
        return null;
    }

    @Override public void consumeProduct(ConsumeOperation consumeOperation) {
        // No consume operation on Amazon; report success right away
        billingListener.onConsumeFinished(consumeOperation.getProductId(), true);
    }

    private boolean isCanceled(String productId) {
        // Defaults to true, so a product never stored here counts as already canceled, and a
        // revocation for it won't fire onCancelProduct.
        return sharedPreferences.getBoolean(productId + "Cancel", true);
    }

    private void cancel(String productId, boolean canceled) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(productId + "Cancel", canceled);
        // apply writes in the background; the in-memory value is visible to isCanceled at once.
        editor.apply();
    }

    private class AmazonPurchasingListener implements PurchasingListener
    {
        /**
         * Buffers for one purchase-updates response: both are created when productsPurchasedAux is
         * null and productsPurchasedAux is reset to null after each response, so each response
         * starts with empty lists.
         */
        private ArrayList<PurchaseInfo> productsPurchasedAux = null;
        private ArrayList<String> productsRevoked             = null;

        @Override
        public void onUserDataResponse(UserDataResponse userDataResponse) {

        }

        @Override
        public void onProductDataResponse(ProductDataResponse productDataResponse) {
            // Cleared first so a request started from inside the listener callback below is not
            // refused.
            operationInProgress = false;
            ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
            if (status == ProductDataResponse.RequestStatus.SUCCESSFUL) {
                billingAnalytics.onRestorePurchasesSucceeded();
            } else {
                // On failure the status enum's ordinal and name are passed as the error code and
                // message.
                billingAnalytics.onRestorePurchasesFailed(status.ordinal(), status.name());
            }
            Map<String, Product> productData = productDataResponse.getProductData();
            if (productData != null)
            {
                // Rebuilt in productIds order, skipping ids the store didn't return: productIds
                // [a, b, c] with data for a and c gives [a, c]; price and title come from the
                // store.
                productsInfoList = new ArrayList<>();
                for (int i=0; i<productIds.size(); i++)
                {
                    String productId = productIds.get(i);
                    Product product = productData.get(productId);
                    if(product != null)
                    {
                        ProductInfo productInfo = new ProductInfo(productId, product.getPrice(), null, product.getTitle(), "");
                        productsInfoList.add(productInfo);
                    }
                }
            }
            // Only FAILED reports false, so NOT_SUPPORTED still reports true; when product data
            // was null the previous productsInfoList is kept.
            billingListener.onProductsUpdateFinished(!status.equals(ProductDataResponse.RequestStatus.FAILED));
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            // Always built from currentProductId with no token; a successful one carries the
            // receipt's id as its order id.
            PurchaseInfo purchaseInfo = new PurchaseInfo(currentProductId, null, null);

            operationInProgress = false;
            if(billingListener!=null) {

                // A missing response or status falls through to the else branch: FAILED with
                // analytics code 0.
                if (purchaseResponse != null && purchaseResponse.getRequestStatus() != null) {
                    Receipt receipt = purchaseResponse.getReceipt();

                    switch (purchaseResponse.getRequestStatus()) {
                        case ALREADY_PURCHASED: {
                            billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.PRODUCT_ALREADY_OWNED);

                            // Analytics failure codes are 1 already purchased, 2 failed, 3 not
                            // supported, 4 invalid SKU, 0 missing response.
                            billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 1, "Already purchased");
                        }
                        break;

                        case FAILED: {
                            billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);

                            billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 2, "Failed");
                        }
                        break;

                        case NOT_SUPPORTED: {
                            billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);

                            billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 3, "Not supported");
                        }
                        break;

                        case INVALID_SKU: {
                            billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SKU_INVALID);

                            billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 4, "Invalid SKU");
                        }
                        break;

                        case SUCCESSFUL: {
                            purchaseInfo = new PurchaseInfo(currentProductId, receipt.getReceiptId(), null);
                            billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SUCCESS);

                            billingAnalytics.onPurchaseSucceeded(currentProductId, receipt.getReceiptId(), receipt.getPurchaseDate().getTime(), "?");
                            // remove both returns and clears the params stored by requestPurchase;
                            // it yields null when none were given.
                            billingAnalytics.onPurchaseFlowCompleted(currentProductId, receipt.getReceiptId(), customParamsByProductId.remove(currentProductId));

                            // Marks the product as active so a later revocation of it will be
                            // reported.
                            cancel(currentProductId, false);
                        }
                        break;

                        default:
                            break;
                    }
                } else {
                    billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);

                    billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 0, "?");
                }
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
            operationInProgress = false;
            if(billingListener!=null)
            {
                // On failure productsPurchased keeps its previous contents.
                if (purchaseUpdatesResponse.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
                {
                    if (productsPurchasedAux == null)
                    {
                        productsPurchasedAux = new ArrayList<>();
                        productsRevoked = new ArrayList<>();
                    }
                    List<Receipt> receiptList = purchaseUpdatesResponse.getReceipts();
                    for (Receipt r : receiptList)
                    {
                        String productId = r.getSku();
                        // Canceled receipts are only collected here; they are judged after all
                        // active receipts are known.
                        if (r.isCanceled()) {
                            productsRevoked.add(productId);
                        } else {
                            productsPurchasedAux.add(new PurchaseInfo(
                                    productId,
                                    r.getReceiptId(),
                                    null)
                            );
                            cancel(productId, false);
                            // Every active receipt is reported as fulfilled on each refresh, not
                            // just newly seen ones.
                            PurchasingService.notifyFulfillment(r.getReceiptId(), FulfillmentResult.FULFILLED);
                        }
                    }
                    for (String productId : productsRevoked)
                    {
                        // A revocation counts only when no active receipt has the same SKU.
                        if (findPurchase(productsPurchasedAux, productId) == null)
                        {
                            // Example: SKU x stored false and a canceled receipt for x with no
                            // active one gives onCancelProduct(x) and stores true, so the same
                            // receipt in the next refresh is skipped.
                            if (!isCanceled(productId))
                            {
                                billingListener.onCancelProduct(productId);
                                cancel(productId, true);
                            }
                        }
                    }

                    // Reference swap: lists already returned by getPurchases keep their old
                    // contents.
                    productsPurchased = productsPurchasedAux;

                    billingListener.onPurchasesUpdateFinished(true);

                    // Resetting makes the next response allocate fresh lists.
                    productsPurchasedAux = null;
                }
                else
                {
                    productsPurchasedAux = null;
                    billingListener.onPurchasesUpdateFinished(false);
                }
            }
        }
    }

}
