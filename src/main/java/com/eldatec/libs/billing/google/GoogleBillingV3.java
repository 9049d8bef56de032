/*
 * Binds to Play's in-app billing service in the constructor; on connect, the single worker thread
 * checks support and reports onBillingStarted. Product loads, purchase loads, consumption,
 * verification and expiry refreshes all run on that one executor in the order they were submitted,
 * and their results are posted to the main looper through mainHandler. A purchase starts in buy,
 * which records the pending SKU and params and opens Play's screen. The host must forward the
 * result to handleActivityResult, which checks the signature, and for whitelisted SKUs the receipt
 * verifier, before storing the purchase. The purchases and receipts maps are guarded together by
 * the purchases monitor.
 */
package com.eldatec.libs.billing.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.eldatec.libs.billing.BillingAnalytics;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingListener.PurchaseResult;
import com.eldatec.libs.billing.CustomPlayerIdProvider;
import com.eldatec.libs.billing.IBilling;
import com.eldatec.libs.billing.PayloadBuilder;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.billing.internal.ConsumeOperation;
import com.eldatec.libs.core.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Google Play billing through Play's in-app billing service, API version 3. Calls to the service
 * that may block run on a worker thread; the listener hears back on the main thread.
 */
public class GoogleBillingV3 implements IBilling {

    /**
     * The code passed to startIntentSenderForResult; handleActivityResult ignores results with any
     * other code.
     */
    public static final int REQUEST_CODE = 10001;
    private static final int API_VERSION = 3;
    /**
     * Used only for getBuyIntentToReplaceSkus; every other service call passes API_VERSION.
     */
    private static final int REPLACE_API_VERSION = 5;
    private static final String INAPP = "inapp";
    private static final String SUBS = "subs";
    /**
     * Play response codes, compared with the RESPONSE_CODE each Bundle carries.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private final Context context;
    private final List<String> products;
    private final String publicKey;
    private final BillingAnalytics billingAnalytics;
    private final BillingListener listener;
    private final ReceiptVerifierServer receiptVerifier;
    private final List<String> verifierWhitelist;
    private final String firstInstallId;
    /**
     * Read when the payload is built, so setting it changes only purchases started afterwards.
     */
    private CustomPlayerIdProvider customPlayerIdProvider;
    private PayloadBuilder payloadBuilder;
    private final boolean debug;

    /**
     * Every listener callback except a failed bind is posted through this handler, so it runs on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs the tasks one at a time in order; for example, a consume queued after
     * updatePurchasesList sees the purchases that update stored.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Volatile because the connection sets it on the main thread while worker tasks read it.
     */
    private volatile IInAppBillingService service;
    private volatile boolean available;
    /**
     * Always replaced with a new list, never changed in place, so readers on other threads see
     * either the old list or the new one.
     */
    private volatile List<ProductInfo> productsList = new ArrayList<>();
    // Purchases by SKU, with the purchase data and signature each was checked from
    private final Map<String, PurchaseInfo> purchases = new LinkedHashMap<>();
    /**
     * Kept so that resetSubscriptionExpirations can verify the same data again. Each put or remove
     * on purchases is paired with one here, except in resetSubscriptionExpirations, which updates
     * purchases only.
     */
    private final Map<String, String[]> receipts = new LinkedHashMap<>();

    /**
     * Only one purchase is tracked at a time: a later buy replaces these fields before the earlier
     * result arrives.
     */
    private String pendingSku;
    private boolean pendingSubscription;
    private Map<String, String> pendingParams;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IInAppBillingService.Stub.asInterface(binder);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean supported = false;
                    try {
                        // A null service or an exception counts as unsupported.
                        supported = service != null && service.isBillingSupported(API_VERSION, context.getPackageName(), INAPP) == RESULT_OK;
                    } catch (Exception e) {
                        Logger.warn(GoogleBillingV3.this, "Billing support check failed", e);
                    }
                    // The flag is written before the callback is posted, so
                    // checkIfBillingIsAvailable already reflects the result when onBillingStarted
                    // runs.
                    available = supported;
                    final boolean started = supported;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onBillingStarted(started);
                        }
                    });
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, checkIfBillingIsAvailable returns false, and queued tasks that
            // call the service fail into their catch blocks.
            service = null;
            available = false;
        }
    };

    public GoogleBillingV3(Context context, List<String> products, String publicKey, BillingAnalytics billingAnalytics,
                           BillingListener listener, ReceiptVerifierServer receiptVerifier, List<String> verifierWhitelist,
                           String firstInstallId, CustomPlayerIdProvider customPlayerIdProvider, boolean debug) {
        this.context = context.getApplicationContext();
        this.products = products;
        this.publicKey = publicKey;
        this.billingAnalytics = billingAnalytics;
        this.listener = listener;
        this.receiptVerifier = receiptVerifier;
        this.verifierWhitelist = verifierWhitelist;
        this.firstInstallId = firstInstallId;
        this.customPlayerIdProvider = customPlayerIdProvider;
        this.debug = debug;

        // bindService needs an explicit package here, because Android 5.0 and later reject
        // implicit service intents.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        boolean bound = false;
        try {
            bound = this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Logger.warn(this, "Unable to bind the billing service", e);
        }
        // When the bind fails, onBillingStarted(false) runs at once on the constructor's thread
        // rather than through mainHandler, and the connection never fires.
        if (!bound) {
            listener.onBillingStarted(false);
        }
    }

    public void setPayloadBuilder(PayloadBuilder payloadBuilder) {
        this.payloadBuilder = payloadBuilder;
    }

    public void setCustomPlayerIdProvider(CustomPlayerIdProvider customPlayerIdProvider) {
        this.customPlayerIdProvider = customPlayerIdProvider;
    }

    @Override
    public boolean checkIfBillingIsAvailable() {
        return service != null && available;
    }

    @Override
    public void updateProductsList() {
        // A non-OK response for one type sets success to false but keeps the other type's
        // products. For example, if inapp succeeds and subs fails, the list holds only inapp
        // products and the listener hears false. An exception keeps the previous list.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                List<ProductInfo> loaded = new ArrayList<>();
                try {
                    for (String type : new String[]{INAPP, SUBS}) {
                        Bundle query = new Bundle();
                        // The same ids are sent for both types.
                        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(products));
                        // A null service throws here, which is caught below and reported as a
                        // failed update.
                        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), type, query);
                        if (details.getInt("RESPONSE_CODE") != RESULT_OK) {
                            success = false;
                            continue;
                        }
                        for (String json : details.getStringArrayList("DETAILS_LIST")) {
                            JSONObject product = new JSONObject(json);
                            // A missing productId throws JSONException, which drops the whole
                            // load; the other fields default to "".
                            loaded.add(new ProductInfo(product.getString("productId"), product.optString("price"),
                                    product.optString("price_currency_code"), product.optString("title"), product.optString("description")));
                        }
                    }
                    productsList = loaded;
                } catch (Exception e) {
                    Logger.warn(GoogleBillingV3.this, "Unable to load products", e);
                    success = false;
                }
                final boolean finished = success;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProductsUpdateFinished(finished);
                    }
                });
            }
        });
    }

    @Override
    public void updatePurchasesList() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                final List<PurchaseInfo> subscriptions = new ArrayList<>();
                final List<String> canceled = new ArrayList<>();
                final List<String> refunded = new ArrayList<>();
                try {
                    // Results are collected in local maps and swapped in at once under the lock.
                    // An exception leaves the previous maps in place, while a non-OK response only
                    // ends that type's paging, and the maps are still replaced with what the other
                    // pages gave.
                    Map<String, PurchaseInfo> owned = new LinkedHashMap<>();
                    Map<String, String[]> ownedReceipts = new LinkedHashMap<>();
                    for (String type : new String[]{INAPP, SUBS}) {
                        String continuation = null;
                        // Play pages its results; each call passes the previous page's
                        // continuation token, and paging stops when none is returned.
                        do {
                            Bundle result = service.getPurchases(API_VERSION, context.getPackageName(), type, continuation);
                            if (result.getInt("RESPONSE_CODE") != RESULT_OK) {
                                success = false;
                                break;
                            }
                            List<String> data = result.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            List<String> signatures = result.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                            // Data and signatures are read as parallel lists, index for index.
                            for (int i = 0; i < data.size(); i++) {
                                // A purchase that fails verification is dropped: it is neither
                                // owned nor reported as canceled or refunded.
                                PurchaseInfo purchase = verify(data.get(i), signatures.get(i), SUBS.equals(type));
                                if (purchase == null) {
                                    continue;
                                }
                                // Play's purchase state: 1 canceled, 2 refunded; neither is kept as owned
                                int purchaseState = new JSONObject(data.get(i)).optInt("purchaseState");
                                if (purchaseState == 1) {
                                    canceled.add(purchase.getSku());
                                } else if (purchaseState == 2) {
                                    refunded.add(purchase.getSku());
                                } else {
                                    owned.put(purchase.getSku(), purchase);
                                    ownedReceipts.put(purchase.getSku(), new String[]{data.get(i), signatures.get(i)});
                                    if (purchase.isSubscription()) subscriptions.add(purchase);
                                }
                            }
                            continuation = result.getString("INAPP_CONTINUATION_TOKEN");
                        } while (continuation != null);
                    }
                    synchronized (purchases) {
                        purchases.clear();
                        purchases.putAll(owned);
                        receipts.clear();
                        receipts.putAll(ownedReceipts);
                    }
                } catch (Exception e) {
                    Logger.warn(GoogleBillingV3.this, "Unable to load purchases", e);
                    success = false;
                }
                final boolean finished = success;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finished) billingAnalytics.onRestorePurchasesSucceeded();
                        else billingAnalytics.onRestorePurchasesFailed(0, "Unable to load purchases");
                        // Cancels, refunds and subscription expirations are reported before
                        // onPurchasesUpdateFinished, so the listener can take that last call as
                        // the end of the update.
                        for (String sku : canceled) {
                            listener.onCancelProduct(sku);
                        }
                        for (String sku : refunded) {
                            listener.onRefundProduct(sku);
                        }
                        for (PurchaseInfo subscription : subscriptions) {
                            listener.onSubscriptionExpirationUpdated(subscription);
                        }
                        listener.onPurchasesUpdateFinished(finished);
                    }
                });
            }
        });
    }

    @Override
    public void requestPurchase(String productId, Activity activity) {
        requestPurchase(productId, activity, null, null);
    }

    @Override
    public void requestPurchase(String productId, Activity activity, String gameLocation, Map<String, String> customTrackingParams) {
        buy(productId, false, activity, gameLocation, customTrackingParams, null);
    }

    @Override
    public void requestSubscription(String productId, Activity activity) {
        requestSubscription(productId, activity, null, null, null);
    }

    @Override
    public void requestSubscription(String productId, Activity activity, String gameLocation, Map<String, String> customTrackingParams, String[] idsToReplace) {
        buy(productId, true, activity, gameLocation, customTrackingParams, idsToReplace);
    }

    /**
     * Starts Play's purchase screen; handleActivityResult finishes the purchase.
     */
    private void buy(String sku, boolean subscription, Activity activity, String gameLocation, Map<String, String> params, String[] idsToReplace) {
        String type = subscription ? SUBS : INAPP;
        try {
            String payload = buildPayload();
            // The replace call is made only when idsToReplace is non-empty; null or empty asks for
            // a plain buy intent.
            Bundle buy = idsToReplace != null && idsToReplace.length > 0
                    ? service.getBuyIntentToReplaceSkus(REPLACE_API_VERSION, context.getPackageName(), Arrays.asList(idsToReplace), sku, type, payload)
                    : service.getBuyIntent(API_VERSION, context.getPackageName(), sku, type, payload);
            int response = buy.getInt("RESPONSE_CODE");
            if (response != RESULT_OK) {
                billingAnalytics.onPurchaseFailed_GeneralIssue(sku, response, "Buy intent refused");
                // Codes map as 7 to PRODUCT_ALREADY_OWNED, 4 to SKU_INVALID and any other, for
                // example 3, to FAILED. No pending state is recorded.
                listener.onPurchaseFinished(new PurchaseInfo(sku, null, null, subscription),
                        response == RESULT_ITEM_ALREADY_OWNED ? PurchaseResult.PRODUCT_ALREADY_OWNED
                                : response == RESULT_ITEM_UNAVAILABLE ? PurchaseResult.SKU_INVALID : PurchaseResult.FAILED);
                return;
            }
            // The pending fields are set only after Play accepts the request, and before the
            // screen opens, so the result handler can find them.
            pendingSku = sku;
            pendingSubscription = subscription;
            pendingParams = params;
            billingAnalytics.onPurchaseInitiated(sku, gameLocation, params);
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            Logger.warn(this, "Unable to start the purchase", e);
            // Clearing the pending SKU makes handleActivityResult ignore any late result. A null
            // service also lands here as a NullPointerException.
            pendingSku = null;
            listener.onException(e);
            billingAnalytics.onPurchaseFailed_GeneralIssue(sku, 0, e.getMessage());
            listener.onPurchaseFinished(new PurchaseInfo(sku, null, null, subscription), PurchaseResult.FAILED);
        }
    }

    private String buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        // The custom payload is added only when a builder is set and it returns a non-null map.
        Map<String, String> custom = payloadBuilder == null ? null : payloadBuilder.onPayloadRequested();
        if (custom != null) {
            payload.put("custom_payload", new JSONObject(custom));
        }
        if (customPlayerIdProvider != null) {
            // If the provider returns null, org.json's put leaves the key out.
            payload.put("custom_player_id", customPlayerIdProvider.onCustomPlayerIdRequested());
        }
        return payload.toString();
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or with no pending purchase, are ignored, so the host
        // can forward every activity result.
        if (requestCode != REQUEST_CODE || pendingSku == null) {
            return;
        }
        final String sku = pendingSku;
        final boolean subscription = pendingSubscription;
        final Map<String, String> params = pendingParams;
        // The pending SKU is cleared before the result is handled, so a repeated result is
        // ignored.
        pendingSku = null;

        // Missing data or a missing extra counts as RESULT_OK. So Activity.RESULT_OK with null
        // data fails the data check, is not a cancel, and ends as FAILED.
        final int response = data == null ? RESULT_OK : data.getIntExtra("RESPONSE_CODE", RESULT_OK);
        if (resultCode == Activity.RESULT_OK && response == RESULT_OK && data != null) {
            final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Verification is queued on the worker, behind any earlier billing work.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final PurchaseInfo purchase = verify(purchaseData, signature, subscription);
                    if (purchase != null) {
                        synchronized (purchases) {
                            // The purchase is stored under the pending SKU, not under the
                            // productId read from the purchase data.
                            purchases.put(sku, purchase);
                            receipts.put(sku, new String[]{purchaseData, signature});
                        }
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (purchase == null) {
                                billingAnalytics.onPurchaseFailed_GeneralIssue(sku, response, "Purchase verification failed");
                                listener.onPurchaseFinished(new PurchaseInfo(sku, null, null, subscription), PurchaseResult.FAILED);
                                return;
                            }
                            // The purchase time sent is the device clock when the result was
                            // handled.
                            billingAnalytics.onPurchaseSucceeded(sku, purchase.getOrderId(), System.currentTimeMillis(), "purchased");
                            billingAnalytics.onPurchaseFlowCompleted(sku, purchase.getOrderId(), params);
                            listener.onPurchaseFinished(purchase, PurchaseResult.SUCCESS);
                        }
                    });
                }
            });
        } else if (resultCode == Activity.RESULT_CANCELED || response == RESULT_USER_CANCELED) {
            // Reached when the activity was canceled or Play reported code 1.
            billingAnalytics.onPurchaseFailed_UserCanceled(sku);
            listener.onPurchaseFinished(new PurchaseInfo(sku, null, null, subscription), PurchaseResult.USER_CANCELED);
        } else {
            // The message is null, so the event carries only the error code.
            billingAnalytics.onPurchaseFailed_GeneralIssue(sku, response, null);
            listener.onPurchaseFinished(new PurchaseInfo(sku, null, null, subscription), PurchaseResult.FAILED);
        }
    }

    /**
     * The purchase, when its signature matches the public key and, for a SKU on the verifier
     * whitelist, the receipt verifier finds it valid; null otherwise.
     */
    private PurchaseInfo verify(String purchaseData, String signature, boolean subscription) {
        try {
            // Checks an SHA1withRSA signature over the UTF-8 bytes of the purchase data. The
            // public key is decoded from Base64 X.509 on every call.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            verifier.update(purchaseData.getBytes(Charset.forName("UTF-8")));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Logger.warn(this, "Purchase signature does not match");
                return null;
            }
            JSONObject json = new JSONObject(purchaseData);
            PurchaseInfo purchase = new PurchaseInfo(json.getString("productId"), json.optString("orderId"), json.getString("purchaseToken"), subscription);
            // The receipt verifier is consulted only for whitelisted SKUs and only when a verifier
            // is set; otherwise the signature alone decides.
            if (verifierWhitelist != null && verifierWhitelist.contains(purchase.getSku()) && receiptVerifier != null) {
                ReceiptVerifierServer.Result result = receiptVerifier.verifyReceipt(context, purchaseData, signature, firstInstallId, debug);
                if (!result.valid) {
                    Logger.warn(this, "Receipt not valid for %s", purchase.getSku());
                    return null;
                }
                // Only subscriptions take the expiry; a subscription whose SKU is not whitelisted
                // keeps 0.
                if (subscription) {
                    purchase.setSubscriptionExpireTime(result.expiryTime);
                }
            }
            return purchase;
        } catch (Exception e) {
            // Bad Base64, a missing productId or purchaseToken, or a verifier that throws all end
            // here as null.
            Logger.warn(this, "Unable to verify purchase", e);
            return null;
        }
    }

    @Override
    public void consumeProduct(ConsumeOperation consumeOperation) {
        final String sku = consumeOperation.getProductId();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // For a SKU that is not held, the service is never called and the consume is
                // reported as false.
                PurchaseInfo purchase = getPurchase(sku);
                boolean consumed = false;
                try {
                    consumed = purchase != null && service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken()) == RESULT_OK;
                } catch (Exception e) {
                    Logger.warn(GoogleBillingV3.this, "Unable to consume " + sku, e);
                }
                // The purchase is dropped locally only when Play confirms the consume.
                if (consumed) {
                    synchronized (purchases) {
                        purchases.remove(sku);
                        receipts.remove(sku);
                    }
                }
                final boolean finished = consumed;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(sku, finished);
                    }
                });
            }
        });
    }

    /**
     * Asks the receipt verifier again for each subscription's expiry.
     */
    @Override
    public void resetSubscriptionExpirations() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Receipts are copied under the lock and verified outside it, so getters are not
                // blocked while verification runs.
                List<String[]> subscriptions = new ArrayList<>();
                synchronized (purchases) {
                    for (PurchaseInfo purchase : purchases.values()) {
                        if (purchase.isSubscription()) subscriptions.add(receipts.get(purchase.getSku()));
                    }
                }
                for (String[] receipt : subscriptions) {
                    // If verification fails, the stored purchase is kept and no callback is made.
                    final PurchaseInfo purchase = verify(receipt[0], receipt[1], true);
                    if (purchase != null) {
                        synchronized (purchases) {
                            purchases.put(purchase.getSku(), purchase);
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSubscriptionExpirationUpdated(purchase);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // shutdown lets queued tasks finish, but any later call that queues work is rejected by
        // the executor.
        context.unbindService(connection);
        executor.shutdown();
    }

    @Override
    public List<ProductInfo> getProductsList() {
        return productsList;
    }

    @Override
    public ProductInfo getProduct(String productId) {
        // Scans the last loaded list and returns null if the SKU is absent or nothing has been
        // loaded yet.
        for (ProductInfo product : productsList) {
            if (product.getSku().equals(productId)) return product;
        }
        return null;
    }

    @Override
    public List<PurchaseInfo> getPurchases() {
        synchronized (purchases) {
            // Returns a copy taken under the lock, so callers can iterate it while worker tasks
            // change the map.
            return new ArrayList<>(purchases.values());
        }
    }

    @Override
    public PurchaseInfo getPurchase(String productId) {
        synchronized (purchases) {
            return purchases.get(productId);
        }
    }
}
