package com.eldatec.libs.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.eldatec.backend.BackendServer;
import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.gdpr.GDPRHelper;
import com.eldatec.libs.monitoring.unity.MonitoringWrapper;
import com.eldatec.libs.remoteconfig.RemoteConfigUrl;
import com.eldatec.libs.remoteconfig.unity.RemoteConfigWrapper;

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
    private BackendServer backend;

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
        backend = BackendServer.start();
        print("backend stand-in", System.getProperty(BackendServer.PROPERTY));
        try {
            playerInfo();
            gdpr();
            remoteConfig();
            monitoring();
        } finally {
            backend.stop();
        }
    }

    private void remoteConfig() {
        AnalyticsWrapper.Init(app);
        RemoteConfigWrapper.Init(app);
        print("RemoteConfigUrl.get", RemoteConfigUrl.get());
    }

    private void monitoring() throws InterruptedException {
        MonitoringWrapper.Init();
        MonitoringWrapper.send("example_started", java.util.Map.of("step", "1"));
        print("monitoring backend received", backend.received("/monitoring/events", 1));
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
