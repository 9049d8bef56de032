/*
 * Exposes a single process-wide billing manager to Unity through static methods. One of the Init
 * variants builds it for a chosen store, and later calls delegate to it. Store events go back to
 * Unity as semicolon-joined strings sent by UnityBillingListener. Every Init variant goes through
 * CreateBuilder, which also creates the main-thread handler. Purchase, consume and update calls
 * post their work to that handler and return before it runs. Query calls such as GetProduct run on
 * the caller's thread, and all of them need an Init call first.
 */
package com.eldatec.libs.billing.unity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.CustomPlayerIdProvider;
import com.eldatec.libs.billing.PayloadBuilder;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.core.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Map;

public class BillingWrapper {

    /**
     * Assigned by the first Init call that passes Validate and never cleared here. It is null
     * until then, so every delegating method depends on an earlier Init.
     */
    public static BillingManager instance;

    /**
     * Bound to the main looper and created in CreateBuilder, so the posting methods need Init to
     * have run before they are called.
     */
    private static Handler handler;

    /**
     * Handed out by the payload builder when the manager asks for a payload; null until
     * SetCustomPayload is called.
     */
    private static Map<String, String> customPayload;

    private static boolean debug;

    /**
     * Holds the setup shared by every store. It stores the debug flag, creates the main-thread
     * handler, turns logging on when debugging, and wires analytics, the Unity listener and the
     * payload builder. The caller then adds the store-specific step and calls build.
     */
    private static BillingManager.Builder CreateBuilder(Activity activity, boolean debug) {
        BillingWrapper.debug = debug;
        BillingWrapper.handler = new Handler(Looper.getMainLooper());
        if (debug)
            Logger.setEnabled(true);
        return BillingManager
                .init(activity)
                .withAnalytics(AnalyticsWrapper.instance)
                .withListener(new UnityBillingListener())
                .withPayloadBuilder(new PayloadBuilder() {
                    @Override
                    public Map<String, String> onPayloadRequested() {
                        // Reads the static field each time a payload is requested rather than
                        // capturing it, so SetCustomPayload calls made after Init still take
                        // effect.
                        return customPayload;
                    }
                })
                .withDebug(debug);
    }

    /**
     * Returns false and logs a warning once instance exists. Only the first Init of any variant
     * builds a manager, and later calls, even for a different store, are ignored.
     */
    private static boolean Validate() {
        boolean valid = true;
        if (instance != null) {
            Logger.warn(BillingWrapper.class, "Already initialized");
            valid = false;
        }
        return valid;
    }

    public static void Init(Activity activity, String androidKey, String[] products, String[] adjustToGooglePlayMap, boolean debug) {
        if (!Validate()) return;

        // Create billing manager
        Logger.log(activity, "Initializing Google Billing");
        // Google setup receives the key and the mapping array as a list; product ids are
        // registered in a separate withProducts step.
        instance = CreateBuilder(activity, debug)
                .withGoogle(androidKey, Arrays.asList(adjustToGooglePlayMap))
                .withProducts(Arrays.asList(products))
                .build();
    }

    public static void InitAmazon(Activity activity, String[] products, String[] adjustToGooglePlayMap, boolean debug) {
        if (!Validate()) return;

        // Create billing manager
        Logger.log(activity, "Initializing Amazon Billing");
        instance = CreateBuilder(activity, debug)
                .withAmazon()
                .withProducts(Arrays.asList(products))
                .build();
    }

    public static void InitWithXiaomi(Activity activity, String appId, String appKey, String[] consumables, String[] nonConsumables, boolean debug) {
        if (!Validate()) return;

        // Create billing manager
        Logger.log(activity, "Initializing Xiaomi Billing");
        // Xiaomi products arrive as encoded strings and are decoded before the builder is touched.
        // A malformed entry throws here and no manager is built, while a null array yields an
        // empty list.
        ProductInfo[] consumablesInfos = DecodeProductsArray(consumables);
        ProductInfo[] nonConsumablesInfos = DecodeProductsArray(nonConsumables);
        instance = CreateBuilder(activity, debug)
                .withXiaomi(appId, appKey, Arrays.asList(consumablesInfos), Arrays.asList(nonConsumablesInfos))
                .build();
    }

    public static void InitWithCafeBazaar(Activity activity, String androidKey, String[] products, String[] adjustToGooglePlayMap, boolean debug) {
        if (!Validate()) return;

        // Create billing manager
        Logger.log(activity, "Initializing Cafebazaar Billing");
        // Same chain as the Google variant, with withCafeBazaar in place of withGoogle.
        instance = CreateBuilder(activity, debug)
                .withCafeBazaar(androidKey, Arrays.asList(adjustToGooglePlayMap))
                .withProducts(Arrays.asList(products))
                .build();
    }

    public static boolean IsAvailable() {
        return instance.checkIfBillingIsAvailable();
    }

    public static boolean IsPayingUser() { return instance.isPayingUser(); }

    /**
     * Stores the map for the payload builder from CreateBuilder; it may be called before or after
     * Init.
     */
    public static void SetCustomPayload(Map<String, String> customPayload) {
        BillingWrapper.customPayload = customPayload;
    }

    public static void SetCustomPlayerId(final String customPlayerId) {
        // Registers a provider that returns the captured id on every request; instance must
        // already be set.
        instance.setCustomPlayerIdProvider(new CustomPlayerIdProvider() {
            @Override
            public String onCustomPlayerIdRequested() {
                return customPlayerId;
            }
        });
    }

    public static void MarkPayingUser() { instance.setPayingUser(true); }

    public static void BuyProduct(final Activity activity, final String productId, final String paymentPriceKey, final Map<String, String> customTrackingParam) {
        // Runs the request on the main thread after this method returns; the outcome arrives later
        // through onPurchaseFinished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.requestPurchase(productId, activity, paymentPriceKey, customTrackingParam);
            }
        });
    }

    public static void BuySubscription(final Activity activity, final String productId, final String paymentPriceKey, final Map<String, String> customTrackingParam, final String[] subscriptionIdsToReplace) {
        Log.d("Unity wrapper", "Calling buy subscription");
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.requestSubscription(productId, activity, paymentPriceKey, customTrackingParam, subscriptionIdsToReplace);
            }
        });
    }

    public static void BuySubscription(final Activity activity, final String productId, final String paymentPriceKey, final Map<String, String> customTrackingParam) {
        // Forwards null as the list of subscriptions to replace.
        BuySubscription(activity, productId, paymentPriceKey, customTrackingParam, null);
    }

    public static void Consume(final String androidSkuId) {
        // Posted like the purchase calls; the outcome comes back through onConsumeFinished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.consumeProduct(androidSkuId);
            }
        });
    }

    public static String GetProduct(String androidSkuId) {
        ProductInfo product = instance.getProduct(androidSkuId);
        // For a product named "Gems" with sku "gems_100" and price 0.99 this returns
        // "Gems;gems_100;0.99". It returns null when the manager knows no such sku.
        return product == null ? null : product.getName() + ";" + product.getSku() + ";" + product.getPrice();
    }

    public static String GetPurchase(String androidSkuId) {
        PurchaseInfo purchase = instance.getPurchase(androidSkuId);
        // Joined as "sku;orderId;token", or null when the manager has no purchase for the sku.
        return purchase == null ? null : purchase.getSku() + ";" + purchase.getOrderId() + ";" + purchase.getToken();
    }

    public static void UpdateProducts() {
        // Completion is reported asynchronously through onProductsUpdateFinished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.updateProductsList();
            }
        });
    }

    public static void UpdatePurchases() {
        // Completion is reported asynchronously through onPurchasesUpdateFinished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.updatePurchasesList();
            }
        });
    }

    public static void ResetSubscriptionExpirations() {
        instance.resetSubscriptionExpirations();
    }

    public static void logOnMiCenter() {
        instance.logOnMiCenter();
    }

    // Encoded string is three or more fields separated by ';'
    private static ProductInfo DecodeProductString(String encodedProductsString) {
        // Splitting drops trailing empty fields, so "a;b;" gives two parts and throws like any
        // string with fewer than three fields.
        String[] parts = encodedProductsString.split(";");
        if (parts.length < 3)
            throw new ExceptionInInitializerError("Wrong product string for xiaomi");
        // For "a;b;c" this builds new ProductInfo("b", "c", "", "a", ""). Field 0 goes to the
        // fourth argument, and any field after the third is ignored.
        return new ProductInfo(parts[1], parts[2], "", parts[0], "");
    }

    private static ProductInfo[] DecodeProductsArray(String[] encodedProductsStrings){
        ProductInfo[] products;
        // A null array gives an empty result, so a Xiaomi setup can pass null for either the
        // consumables or the non-consumables.
        if(encodedProductsStrings==null) {
            products = new ProductInfo[0];
        } else {
            products = new ProductInfo[encodedProductsStrings.length];
            for (int i = 0; i < encodedProductsStrings.length; ++i) {
                products[i] = DecodeProductString(encodedProductsStrings[i]);
            }
        }
        return products;
    }

    /**
     * Forwards each BillingManager callback to the Unity object named by TARGET_CLASS. The Unity
     * method name matches the callback, and the single string argument joins multi-value results
     * with ';'.
     */
    private static class UnityBillingListener implements BillingListener
    {
        /**
         * Name of the Unity GameObject that receives every UnitySendMessage call from this
         * listener.
         */
        public static final String TARGET_CLASS = "TFGBillingManagerBinding";

        @Override
        public void onBillingStarted(boolean availability) {
            Logger.log(this, "onBillingStarted; success=%b", availability);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onBillingStarted", Boolean.toString(availability));
        }

        @Override
        public void onProductsUpdateFinished(boolean success) {
            Logger.log(this, "onProductsUpdateFinished; success=%b", success);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onProductsUpdateFinished", Boolean.toString(success));
        }

        @Override
        public void onPurchasesUpdateFinished(boolean success) {
            Logger.log(this, "onPurchasesUpdateFinished; success=%b", success);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onPurchasesUpdateFinished", Boolean.toString(success));
        }

        @Override
        public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result) {
            Logger.log(this, "onPurchaseFinished; purchaseInfo=%s, result=%s", purchaseInfo, result);
            // Sends six fields in order: sku, orderId, token, isSubscription, expireTime and the
            // result's enum name. The Unity side reads them by position, so a ';' inside any field
            // would shift the rest.
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onPurchaseFinished", purchaseInfo.getSku() + ";" + purchaseInfo.getOrderId() + ";" + purchaseInfo.getToken() + ";" + purchaseInfo.isSubscription() + ";" + purchaseInfo.getSubscriptionExpireTime() + ";" + result.name());
        }

        @Override
        public void onConsumeFinished(String sku, boolean success) {
            Logger.log(this, "onConsumeFinished; productId=%s, success=%b", sku, success);
            // For example "gems_100;true".
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onConsumeFinished", sku + ";" + success);
        }

        @Override
        public void onCancelProduct(String sku) {
            Logger.log(this, "onCancelProduct; productId=%s", sku);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onCancelProduct", sku);
        }

        @Override
        public void onRefundProduct(String sku) {
            Logger.log(this, "onRefundProduct; productId=%s", sku);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onRefundProduct", sku);
        }

        @Override
        public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
            Logger.log(this, "onSubscriptionExpirationUpdated", purchaseInfo.getSku(), purchaseInfo.getSubscriptionExpireTime());
            // Uses the same field order as onPurchaseFinished but leaves out the subscription flag
            // and the result.
            String message = purchaseInfo.getSku() + ";" + purchaseInfo.getOrderId() + ";" + purchaseInfo.getToken() + ";" + purchaseInfo.getSubscriptionExpireTime();
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onSubscriptionExpirationUpdated", message);
        }

        @Override
        public void onException(Exception e) {
            // Exceptions are only logged; nothing is sent to Unity for them.
            Logger.warn(this, "onException", e);
        }
    }
}
