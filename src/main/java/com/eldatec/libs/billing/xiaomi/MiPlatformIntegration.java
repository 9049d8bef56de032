/*
 * Drives the Xiaomi game-center SDK for offline in-app purchases. init registers the app and keeps
 * the context as the Activity that later login and pay calls need. authenticateOnGameCenter
 * records the login outcome, and buy builds an offline order with a random UUID order id. In debug
 * mode buy reports success at once; otherwise it hands the order to the SDK and wraps the returned
 * code in a MiPurchaseResult. buy does nothing until init has completed.
 */
package com.eldatec.libs.billing.xiaomi;

import android.app.Activity;
import android.content.Context;

import com.eldatec.libs.core.Logger;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppType;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline;

import java.util.UUID;

class MiPlatformIntegration {

    /**
     * Receives the stored login flag together with the raw SDK code from the latest attempt.
     */
    public interface OnMiAuthenticationFinished {
        void onMiAuthenticationFinished(boolean success, int code);
    }

    public interface OnMiPurchaseFinished {
        void onMiPurchaseFinished(MiPurchaseResult result, MiPurchaseInfo purchaseInfo);
    }

    /**
     * Becomes true only at the end of a successful init; buy checks it before doing anything.
     */
    private boolean initialized = false;
    private boolean loggedOnMiCenter = false;
    private long miCenterUserId;
    private Activity activity;
    private boolean debug = false;

    /**
     * Registers the app as an offline type. initialized is cleared first, so an init that throws
     * leaves it false.
     */
    public void init(Context context, String appId, String appKey, boolean debug) {
        this.debug = debug;
        initialized = false;
        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId(appId);
        appInfo.setAppKey(appKey);
        appInfo.setAppType(MiAppType.offline);

        MiCommplatform.Init(context, appInfo);
        // The context must be an Activity; any other context type fails at this cast.
        activity = (Activity) context;
        if (activity == null)
            throw new ExceptionInInitializerError("MiPlatform needs an activity to process purchases");
        initialized = true;
    }

    public void authenticateOnGameCenter(final OnMiAuthenticationFinished miAuthenticationFinished) {
        MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, MiAccountInfo miAccountInfo) {
                // Code 0 sets the flag and stores the account uid. Three specific failure codes
                // are only logged, and any other code does neither.
                switch (code) {
                    case 0:
                        loggedOnMiCenter = true;
                        miCenterUserId = miAccountInfo.getUid();
                        Logger.log(this, "Succesfully logged on MiCenter");
                        break;
                    case -18006:
                    case -102:
                    case -12:
                        Logger.log(this, "Failed to log on MiCenter: Code = " + code);
                        break;
                }
                // Passes the stored flag rather than a result derived from this call's code, so
                // after an earlier successful login the flag stays true even when this attempt
                // fails.
                if (miAuthenticationFinished != null)
                    miAuthenticationFinished.onMiAuthenticationFinished(loggedOnMiCenter, code);
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean loggedOnMiCenter() {
        return loggedOnMiCenter;
    }

    public void BuyConsumable(String productCode, int quantity, final OnMiPurchaseFinished miPurchaseListener) {
        buy(productCode, quantity, miPurchaseListener);
    }

    /**
     * A non-consumable purchase always uses a count of 1.
     */
    public void BuyNonConsumable(String productId, final OnMiPurchaseFinished miPurchaseListener) {
        buy(productId, 1, miPurchaseListener);
    }

    private void buy(final String productCode, int quantity, final OnMiPurchaseFinished miPurchaseListener) {
        // When init has not completed, nothing happens and the listener is never called.
        if (initialized) {
            final MiBuyInfoOffline offline = new MiBuyInfoOffline();
            // The random UUID identifies this order to the platform and becomes the orderId of the
            // reported MiPurchaseInfo; the token stays null.
            final String cpOrderId = UUID.randomUUID().toString();
            offline.setCpOrderId(cpOrderId);
            offline.setProductCode(productCode);
            offline.setCount(quantity);

            if (debug) {
                // Debug builds report a successful purchase without contacting the platform
                MiPurchaseInfo purchaseInfo = new MiPurchaseInfo(productCode, cpOrderId, null, offline);
                if (miPurchaseListener != null)
                    miPurchaseListener.onMiPurchaseFinished(new MiPurchaseResult(0), purchaseInfo);
            } else {
                MiCommplatform.getInstance().miUniPayOffline(activity, offline,
                        new OnPayProcessListener() {
                            @Override
                            public void finishPayProcess(int code) {
                                // Built whatever the code is, so the listener sees both failed and
                                // successful payments with the same order data.
                                MiPurchaseInfo purchaseInfo = new MiPurchaseInfo(productCode, cpOrderId, null, offline);
                                Logger.log(this, "PurchaseCompat Info: " + purchaseInfo + ", Code" + code);
                                if (miPurchaseListener != null)
                                    miPurchaseListener.onMiPurchaseFinished(new MiPurchaseResult(code), purchaseInfo);
                            }
                        });
            }
        }
    }
}
