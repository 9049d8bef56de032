/*
 * Extends PurchaseInfo with the Xiaomi offline order used for the purchase, so callers can read
 * back its product code and count.
 */
package com.eldatec.libs.billing.xiaomi;

import com.eldatec.libs.billing.PurchaseInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline;

public class MiPurchaseInfo extends PurchaseInfo {

    private MiBuyInfoOffline miBuyInfoOffline;

    public MiPurchaseInfo(String sku, String orderId, String token, MiBuyInfoOffline miBuyInfoOffline) {
        super(sku, orderId, token);
        this.miBuyInfoOffline = miBuyInfoOffline;
    }

    public MiBuyInfoOffline getMiBuyOfflineInfo() {
        return miBuyInfoOffline;
    }
}
