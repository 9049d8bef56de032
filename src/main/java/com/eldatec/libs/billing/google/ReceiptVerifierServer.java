package com.eldatec.libs.billing.google;

import android.content.Context;

/**
 * Checks a purchase's receipt with a server; its answer also gives a subscription's expiry.
 */
public interface ReceiptVerifierServer {

    /**
     * Called off the main thread.
     */
    Result verifyReceipt(Context context, String purchaseData, String signature, String firstInstallId, boolean debug);

    class Result {
        final boolean valid;
        final long expiryTime;

        public Result(boolean valid, long expiryTime) {
            this.valid = valid;
            this.expiryTime = expiryTime;
        }
    }
}
