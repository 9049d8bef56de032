package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline;

/**
 * Stand-in for the Xiaomi game center SDK (not served). It answers on the main looper: a login
 * succeeds with an account id; a payment answers unpaid (user canceled, -18004) unless a test's
 * own call to payNextPayment pays it (0).
 */
public class MiCommplatform {

    private static MiCommplatform instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MiAppInfo appInfo;
    private boolean payNextPayment;

    private MiCommplatform(MiAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public static void Init(Context context, MiAppInfo appInfo) {
        instance = new MiCommplatform(appInfo);
    }

    public static MiCommplatform getInstance() {
        return instance;
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        final MiAccountInfo account = new MiAccountInfo(Math.abs((long) (appInfo.getAppId() + ":" + activity.getPackageName()).hashCode()));
        handler.post(() -> listener.finishLoginProcess(0, account));
    }

    public void miUniPayOffline(Activity activity, MiBuyInfoOffline buyInfo, final OnPayProcessListener listener) {
        final int code = payNextPayment ? 0 : -18004;
        payNextPayment = false;
        handler.post(() -> listener.finishPayProcess(code));
    }

    /** The host's side of the stand-in: the next payment is paid. */
    public void payNextPayment() {
        payNextPayment = true;
    }
}
