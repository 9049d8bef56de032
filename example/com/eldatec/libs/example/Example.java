package com.eldatec.libs.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.gdpr.GDPRHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Unity's part: calls the wrappers and entry points the way a game does, under Robolectric
 * as the Android host, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void print(String what, Object value) {
        System.out.println("[example] " + what + ": " + value);
    }

    private static void runMainLooper(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        playerInfo();
        gdpr();
    }

    private void playerInfo() {
        PlayerInfo.init(app).setId("player-1234");
        print("PlayerInfo.getId", PlayerInfo.getInstance().getId());
        PlayerInfo.sInstance = null;
        print("PlayerInfo.getId after a restart", PlayerInfo.init(app).getId());
    }

    private void gdpr() throws InterruptedException {
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 0);
        GDPRHelper.Builder builder = new GDPRHelper.Builder(app);
        builder.withAmazon();
        builder.addOnConsentResolvedCallback(status -> print("GDPR consent resolved", status));
        GDPRHelper gdpr = builder.build();
        runMainLooper(500);
        print("GDPR country " + java.util.Locale.getDefault().getCountry() + ", shouldAskForConsent", gdpr.shouldAskForConsent());
        gdpr.grantConsent();
        print("GDPR getCurrentConsent after grantConsent", gdpr.getCurrentConsent());
    }
}
