package com.eldatec.libs.billing.xiaomi;

import com.eldatec.libs.billing.PurchaseInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline;

public class MiPurchaseInfo extends PurchaseInfo {

    private MiBuyInfoOffline miPurchaseInfo;

    public MiPurchaseInfo(String sku, String orderId, String token, MiBuyInfoOffline miPurchaseInfo) {
        super(sku, orderId, token);
        this.miPurchaseInfo = miPurchaseInfo;
    }

    public MiBuyInfoOffline getMiBuyOfflineInfo() {
        return miPurchaseInfo;
    }
}
