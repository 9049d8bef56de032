package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's in-app billing service (not served), which the host binds in its
 * place. It sells the products its host gives it and owns no purchases at first. The purchase
 * screen that a buy intent opens ends unpaid (user canceled) unless a test's own call to
 * payNextPurchase pays it; paid purchase data is signed with the host's private key.
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {

    private final Context context;
    private final PrivateKey signingKey;
    // Product details and owned purchases ({data, signature, type}), by SKU
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private boolean payNextPurchase;
    private String pendingSku;
    private String pendingType;
    private String pendingPayload;
    private List<String> pendingReplaced;
    private int orders;

    public PlayBillingStandIn(Context context, PrivateKey signingKey) {
        this.context = context;
        this.signingKey = signingKey;
    }

    // The host's side of the stand-in

    public synchronized void addProduct(String sku, String type, String title, String price) throws JSONException {
        products.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title)
                .put("price", price).put("price_currency_code", "USD").put("description", title));
    }

    /** The next purchase screen ends paid. */
    public synchronized void payNextPurchase() {
        payNextPurchase = true;
    }

    /**
     * The purchase screen ends: the result that Play hands to the activity that started it.
     */
    public synchronized ActivityResult finishPurchase() throws JSONException, GeneralSecurityException {
        if (!payNextPurchase || pendingSku == null) {
            pendingSku = null;
            return new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        }
        payNextPurchase = false;
        String data = new JSONObject()
                .put("orderId", "GPA.0000-" + (++orders))
                .put("packageName", context.getPackageName())
                .put("productId", pendingSku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", pendingPayload)
                .put("purchaseToken", UUID.randomUUID().toString())
                .toString();
        String signature = sign(data);
        if (pendingReplaced != null) {
            owned.keySet().removeAll(pendingReplaced);
        }
        owned.put(pendingSku, new String[]{data, signature, pendingType});
        pendingSku = null;
        return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    /** The owned purchase of this SKU is canceled (1) or refunded (2), as its purchase data then says. */
    public synchronized void setPurchaseState(String sku, int state) throws JSONException, GeneralSecurityException {
        String[] purchase = owned.get(sku);
        String data = new JSONObject(purchase[0]).put("purchaseState", state).toString();
        owned.put(sku, new String[]{data, sign(data), purchase[2]});
    }

    private String sign(String data) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(signingKey);
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    // The service

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only the version and the type decide; the caller's packageName is not checked as Play
        // checks it.
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = products.get(sku);
            if (product != null && type.equals(product.optString("type"))) details.add(product.toString());
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return getBuyIntentToReplaceSkus(apiVersion, packageName, null, sku, type, developerPayload);
    }

    @Override
    public synchronized Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                                                         String type, String developerPayload) {
        Bundle result = new Bundle();
        // Codes 4 (item unavailable) and 7 (already owned) are as in Play; unlike Play, replacing
        // SKUs works for any type, and oldSkus may be null.
        if (!products.containsKey(newSku) || !type.equals(products.get(newSku).optString("type"))) {
            result.putInt("RESPONSE_CODE", 4);
        } else if (owned.containsKey(newSku)) {
            result.putInt("RESPONSE_CODE", 7);
        } else {
            pendingSku = newSku;
            pendingType = type;
            pendingPayload = developerPayload;
            pendingReplaced = oldSkus;
            // Unlike Play, whose buy intent opens its own screen, this one opens a host activity
            // for the PURCHASE action, and finishPurchase gives its outcome.
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(context.getPackageName()).putExtra("sku", newSku);
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            if (!type.equals(purchase.getValue()[2])) continue;
            skus.add(purchase.getKey());
            data.add(purchase.getValue()[0]);
            signatures.add(purchase.getValue()[1]);
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            // Matches the token against any quoted string in the purchase data, not only its
            // purchaseToken field; only inapp purchases are consumed, and anything else gives 8
            // (not owned).
            if ("inapp".equals(purchase.getValue()[2]) && purchase.getValue()[0].contains("\"" + purchaseToken + "\"")) {
                owned.remove(purchase.getKey());
                return 0;
            }
        }
        return 8;
    }
}
