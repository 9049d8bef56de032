/*
 * Builds a JSON receipt from the app's package name, the purchase data, the signature and the
 * first install id. It posts the receipt to the backend's verify path and turns the JSON answer
 * into a Result.
 */
package com.eldatec.libs.billing.google;

import android.content.Context;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.secnet.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the purchase to our receipt backend; debug uses its staging host. A receipt that can't be
 * checked counts as not valid.
 */
public class TfgReceiptVerifierServer implements ReceiptVerifierServer {

    @Override
    public Result verifyReceipt(Context context, String purchaseData, String signature, String firstInstallId, boolean debug) {
        try {
            JSONObject receipt = new JSONObject()
                    .put("bundle_id", context.getPackageName())
                    .put("purchase_data", purchaseData)
                    .put("signature", signature)
                    .put("fiu", firstInstallId);
            // The eldatec.backend.url system property, when set, replaces both hosts, so the debug
            // flag then makes no difference.
            JSONObject answer = HttpRequest.create(context)
                    .withUrl(System.getProperty("eldatec.backend.url", debug ? "https://receipts-stag.eldatec.example" : "https://receipts.eldatec.example") + "/billing/verify")
                    .withContentType("application/json")
                    .withBody(receipt)
                    .post()
                    .getBodyAsJson();
            // A null answer gives a result that is not valid, with expiry 0; a field missing from
            // the answer falls back to false or 0 through optBoolean and optLong.
            return new Result(answer != null && answer.optBoolean("valid"), answer == null ? 0 : answer.optLong("expiry_time"));
        } catch (JSONException e) {
            Logger.warn(this, "Unable to build receipt", e);
            return new Result(false, 0);
        }
    }
}
