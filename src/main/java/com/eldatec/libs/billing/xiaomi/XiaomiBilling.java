/*
 * Implements IBilling on top of MiPlatformIntegration, with the product lists held in memory
 * instead of fetched from a store. A purchase request first checks that the integration is
 * initialized and that no other purchase is running. If the user is not logged in, it logs in
 * through MiPlatformIntegration. It then sets operationInProgress and starts a consumable or
 * non-consumable buy. miPurchaseListener clears the flag, maps the response to a PurchaseResult
 * and reports to both the analytics object and the listener. In debug mode, purchase counts per
 * SKU are kept in SharedPreferences under PURCHASE_PREFIX; consumeProduct decrements them and
 * getPurchases reads them back.
 */
package com.eldatec.libs.billing.xiaomi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.eldatec.libs.billing.BillingAnalytics;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.IBilling;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.billing.internal.ConsumeOperation;
import com.eldatec.libs.billing.utils.BroadcastBillingListener;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class XiaomiBilling implements IBilling {
    private static final String BILLING_PREFS = "com.topfreegames.billing";
    /**
     * Prefix for the per-SKU debug purchase counters: the key is this prefix followed by the SKU,
     * so a SKU "coins" gives "xiaomi_debug_purchase::coins".
     */
    private static final String PURCHASE_PREFIX = "xiaomi_debug_purchase::";

    private SharedPreferences sharedPreferences;
    private MiPlatformIntegration miIntegration;
    private List<ProductInfo> consumablesInfos;
    private List<ProductInfo> nonConsumablesInfos;
    private BillingAnalytics billingAnalytics;
    private BillingListener billingListener;
    /**
     * Set when a buy is handed to MiPlatformIntegration and cleared only in miPurchaseListener.
     * While it is set, checkIfBillingIsAvailable reports false and requestPurchase refuses new
     * purchases.
     */
    private boolean operationInProgress = false;
    private boolean debug = false;

    public XiaomiBilling(Context context, List<ProductInfo> consumables, List<ProductInfo> nonConsumables, String appKey, String appId,
                         BillingAnalytics analytics, BroadcastBillingListener listener, boolean debug){

        this.debug = debug;

        Logger.log(this, "Creating Xiaomi billing");

        // Entry parameters check

        if(context == null) {
            throw new IllegalArgumentException("Context cannot be null!");
        }

        // At least one list must be given. A missing list becomes an empty one, so later code can
        // iterate both without null checks. The given lists are stored as passed, not copied.
        if(consumables == null && nonConsumables == null) {
            throw new IllegalArgumentException("Products cannot be null!");
        } else{
            if(consumables != null){
                consumablesInfos = consumables;
            } else {
                consumablesInfos = new ArrayList<ProductInfo>();
            }
            if(nonConsumables != null) {
                nonConsumablesInfos = nonConsumables;
            } else {
                nonConsumablesInfos = new ArrayList<ProductInfo>();
            }
        }

        if(appKey == null || appId == null) {
            throw new IllegalArgumentException("AppKey and AppID cannot be null!");
        }

        if(listener == null) {
            throw new IllegalArgumentException("Listener cannot be null!");
        }



        // Setup internal variables and resources
        billingAnalytics = analytics;
        billingListener = listener;
        // The debug purchase counters are read and written through this preferences file.
        sharedPreferences = context.getSharedPreferences(BILLING_PREFS, Context.MODE_PRIVATE);

        // Init Mi Integration
        miIntegration = new MiPlatformIntegration();

        // Only ExceptionInInitializerError is caught here. onBillingStarted(false) reports the
        // failure, and later calls rely on miIntegration.isInitialized() to refuse work.
        try{
            miIntegration.init(context, appId, appKey, this.debug);

            listener.onBillingStarted(true);
        }
        catch (ExceptionInInitializerError e){
            listener.onBillingStarted(false);
        }
    }

    /**
     * Starts login with no completion callback, so the caller gets no result; requestPurchase
     * passes its own callback instead.
     */
    public void authenticateOnMiCenter() {
        miIntegration.authenticateOnGameCenter(null);
    }

    @Override
    public boolean checkIfBillingIsAvailable() {
        // Both conditions must hold: the integration is initialized, and no purchase is waiting
        // for miPurchaseListener.
        return !operationInProgress && miIntegration.isInitialized();
    }

    @Override
    public void requestPurchase(String productId, Activity activity) {
        requestPurchase(productId, activity, null, null);
    }

    @Override
    public void requestPurchase(final String productId, final Activity activity, final String gameLocation, final Map<String, String> customTrackingParams) {
        Logger.log(this, "Requesting purchase; productId="+productId);
        boolean ready = true;

        // Check if is ready to purchase
        if(!miIntegration.isInitialized()) {
            ready = false;
        }
        else if(operationInProgress) {
            ready = false;
            billingAnalytics.onPurchaseFailed_AlreadyProcessing(productId, gameLocation);
        }

        // Purchase
        if(ready)
        {
            // If the user is not logged in, login runs first and the purchase continues from its
            // callback. A failed login reports the platform error code to analytics only and does
            // not call billingListener.
            if (miIntegration.loggedOnMiCenter())
                performRequestPurchase(productId, activity, gameLocation, customTrackingParams);
            else
                miIntegration.authenticateOnGameCenter(new MiPlatformIntegration.OnMiAuthenticationFinished() {
                    @Override
                    public void onMiAuthenticationFinished(boolean success, int errorCode) {

                        if (success) {
                            performRequestPurchase(productId, activity, gameLocation, customTrackingParams);
                        } else {
                            billingAnalytics.onPurchaseFailed_GeneralIssue(productId, errorCode, null);
                        }
                    }
                });
        }
        else
        {
            // Reached when the integration is not initialized or a purchase is already running;
            // code 0 carries no platform error. billingListener is not notified on this path,
            // unlike a failure inside performRequestPurchase.
            billingAnalytics.onPurchaseFailed_GeneralIssue(productId, 0, null);
        }
    }

    /**
     * Initialization and login are checked again because this method also runs from the login
     * callback. The product must be known in one of the two lists.
     */
    private void performRequestPurchase(String productId, Activity activity, String gameLocation, Map<String, String> customTrackingParams)
    {
        boolean ready = true;

        // Check if is ready to purchase
        if(!miIntegration.isInitialized() || !miIntegration.loggedOnMiCenter()) {
            ready = false;
        }

        // Verify the product Id
        ProductInfo prodInfo = getProduct(productId);
        if(prodInfo == null)
            ready = false;

        if(ready)
        {
            // The flag is set before the buy call, so a second request arriving before
            // miPurchaseListener fires is refused.
            operationInProgress = true;
            billingAnalytics.onPurchaseInitiated(productId, gameLocation, customTrackingParams);

            // A SKU found in nonConsumablesInfos is bought as non-consumable; any other known SKU
            // is bought as a consumable with quantity 1.
            if(isNonConsumable(productId))
                miIntegration.BuyNonConsumable(productId, miPurchaseListener);
            else
                miIntegration.BuyConsumable(productId, 1, miPurchaseListener);
        }
        else{
            // Failures here notify billingListener with FAILED, and only the product id is filled
            // in. Analytics tells an unknown SKU apart from a platform that is not ready.
            PurchaseInfo purchaseInfo = new PurchaseInfo(productId, null, null);
            billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);

            if(prodInfo == null)
                billingAnalytics.onPurchaseFailed_ProductNotFound(productId, null);
            else
                billingAnalytics.onPurchaseFailed_GeneralIssue(productId, 0, null);
        }
    }

    @Override
    public void requestSubscription(String productId, Activity activity) {

    }

    @Override
    public void requestSubscription(String productId, Activity activity, String gameLocation, Map<String, String> customTrackingParams, String[] idsToReplace) {

    }

    @Override
    public void consumeProduct(ConsumeOperation consumeOperation) {
        // In debug mode a consume succeeds only while the stored counter for the SKU is above
        // zero. A counter of 2 becomes 1 and reports true; a counter of 0 is left as it is and
        // reports false. Outside debug mode every consume reports true without touching storage.
        if (debug) {
            String debugKey = PURCHASE_PREFIX + consumeOperation.getProductId();
            SharedPreferences.Editor editor = sharedPreferences.edit();

            int items = sharedPreferences.getInt(debugKey, 0);
            if (items > 0) {
                editor.putInt(debugKey, --items);
                // commit writes synchronously, so a following getPurchases sees the new count.
                editor.commit();

                billingListener.onConsumeFinished(consumeOperation.getProductId(), true);
            }
            else {
                billingListener.onConsumeFinished(consumeOperation.getProductId(), false);
            }
        }
        else {
            billingListener.onConsumeFinished(consumeOperation.getProductId(), true);
        }
    }

    @Override
    public void resetSubscriptionExpirations() {

    }

    @Override
    public void updateProductsList() {
        Logger.log(this, "Products are stored locally when using Xiaomi services");

        // The constructor always sets both lists, so this branch reports true.
        if(consumablesInfos==null && nonConsumablesInfos == null)
            billingListener.onProductsUpdateFinished(false);
        else
            billingListener.onProductsUpdateFinished(true);
    }

    @Override
    public void updatePurchasesList() {

    }

    @Override
    public List<ProductInfo> getProductsList() {
        // Builds a new list on each call, consumables first and then non-consumables. Adding to or
        // removing from it does not change the stored lists.
        List<ProductInfo> prodList = new ArrayList<ProductInfo>();

        prodList.addAll(consumablesInfos);
        prodList.addAll(prodList.size(), nonConsumablesInfos);

        return prodList;
    }

    @Override
    public ProductInfo getProduct(String productId) {
        Logger.log(this, "Retrieving product; productId="+productId);
        ProductInfo productInfo = null;

        // A null productId yields null. Consumables are searched first, so a SKU present in both
        // lists resolves to the consumable entry.
        if((consumablesInfos==null && nonConsumablesInfos == null) || productId == null)
            return null;
        else
        {
            productInfo = findProductInList(productId, consumablesInfos);

            if(productInfo == null)
                productInfo = findProductInList(productId, nonConsumablesInfos);

        }

        return productInfo;
    }

    private ProductInfo findProductInList(String productId, List<ProductInfo> list)
    {
        ProductInfo productInfo = null;
        if(list == null && list.size() == 0)
            productInfo = null;
        else
        {
            // Linear scan that returns the first entry whose SKU equals productId, or null when
            // none matches.
            for(int i = 0; i < list.size(); i++)
                if(productId.equals(list.get(i).getSku())) {
                    productInfo = list.get(i);
                    break;
                }
        }

        return productInfo;
    }

    private boolean isNonConsumable(String productId)
    {
        boolean nonConsumable = false;
        // Scans the whole list without stopping early; the result is true if any entry's SKU
        // matches.
        for(int i = 0; i < nonConsumablesInfos.size(); i++)
            if(productId.equals(nonConsumablesInfos.get(i).getSku()))
                nonConsumable = true;

        return nonConsumable;
    }

    /**
     * Outside debug mode this returns null rather than an empty list.
     */
    @Override
    public List<PurchaseInfo> getPurchases() {

        // Only return purchases if in debug mode
        if (debug) {
            List<PurchaseInfo> purchases = new LinkedList<PurchaseInfo>();
            List<ProductInfo> products = getProductsList();

            for (ProductInfo productInfo : products) {
                String debugKey = PURCHASE_PREFIX + productInfo.getSku();
                int items = sharedPreferences.getInt(debugKey, 0);

                // Each product whose debug counter is above zero gives one PurchaseInfo with empty
                // order id and token, whatever the count. A counter of 3 still yields a single
                // entry.
                if (items > 0) {
                    PurchaseInfo purchaseInfo = new PurchaseInfo(productInfo.getSku(), "", "");
                    purchases.add(purchaseInfo);
                }
            }

            return purchases;
        }

        // No purchases feature implemented for Xiaomi
        return null;
    }

    @Override
    public PurchaseInfo getPurchase(String productId) {
        // Not supported on Xiaomi
        return null;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * Callback used for both buy kinds. It clears operationInProgress first, so a new purchase is
     * allowed once any result arrives.
     */
    private MiPlatformIntegration.OnMiPurchaseFinished miPurchaseListener = new MiPlatformIntegration.OnMiPurchaseFinished() {
        @Override
        public void onMiPurchaseFinished(MiPurchaseResult result, MiPurchaseInfo info) {
            Logger.log(this, "PurchaseCompat finished with result = %s", result);
            operationInProgress = false;
            BillingListener.PurchaseResult billingResult = BillingListener.PurchaseResult.FAILED;

            // The switch picks the result from the response code, and codes not listed stay
            // FAILED. result.isSuccess() below then sets SUCCESS on its own, independently of the
            // code.
            switch (result.getResponse()) {
                case -18006: // repeated purchase
                    billingResult = BillingListener.PurchaseResult.PRODUCT_ALREADY_OWNED;
                    break;
                case -18004: // user canceled
                    billingResult = BillingListener.PurchaseResult.USER_CANCELED;
                    break;
                case 0: // success
                    billingResult = BillingListener.PurchaseResult.SUCCESS;
                    break;
            }

            if (result.isSuccess()) {
                billingResult = BillingListener.PurchaseResult.SUCCESS;
                billingAnalytics.onPurchaseSucceeded(info.getSku(), info.getOrderId(), new Date().getTime(), "purchased");

                // For debugging purpose, save consumable purchases
                if (debug) {
                    // The counter grows by the count in the offline buy info. With 2 stored and a
                    // count of 1, it becomes 3.
                    String debugKey = PURCHASE_PREFIX + info.getSku();
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    int items = sharedPreferences.getInt(debugKey, 0);
                    editor.putInt(debugKey, items + info.getMiBuyOfflineInfo().getCount());
                    editor.commit();
                }
            } else if (billingResult == BillingListener.PurchaseResult.USER_CANCELED) {
                billingAnalytics.onPurchaseFailed_UserCanceled(info.getSku());
            } else {
                // A repeated purchase also lands here with its raw response code, while the
                // listener still receives PRODUCT_ALREADY_OWNED.
                billingAnalytics.onPurchaseFailed_GeneralIssue(info.getSku(), result.getResponse(), null);
            }

            // Built from the callback info for every outcome. On success, the flow-completed event
            // is recorded before the listener is told.
            PurchaseInfo purchaseInfo = new PurchaseInfo(info.getSku(), info.getOrderId(), info.getToken());
            if(billingResult.equals(BillingListener.PurchaseResult.SUCCESS)) {
                billingAnalytics.onPurchaseFlowCompleted(info.getSku(), info.getOrderId(), null);
                billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SUCCESS);
            } else {
                billingListener.onPurchaseFinished(purchaseInfo, billingResult);
            }
        }
    };
}
