/*
 * Runs one Robolectric test that starts a local backend server and then drives player info, GDPR,
 * remote config, monitoring, notifications, push, Amazon billing and Google billing in that order,
 * printing each result through print. All steps share the Application and the backend, and the
 * backend is stopped in a finally block. The libraries post work to the main looper, so each step
 * pumps it with runMainLooper or idle before reading results. Where the OS or a store would act
 * (firing alarms, running job work, closing Play's purchase screen), the test performs that part
 * itself.
 */
package com.eldatec.libs.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;
import android.os.Looper;
import android.provider.Settings;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.android.vending.billing.PlayBillingStandIn;
import com.eldatec.backend.BackendServer;
import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.billing.unity.BillingWrapper;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.gdpr.GDPRHelper;
import com.eldatec.libs.monitoring.unity.MonitoringWrapper;
import com.eldatec.libs.notifications.GcmMessageListenerService;
import com.eldatec.libs.notifications.NotificationDisplayService;
import com.eldatec.libs.notifications.NotificationInfo;
import com.eldatec.libs.notifications.unity.NotificationWrapper;
import com.eldatec.libs.remoteconfig.RemoteConfigUrl;
import com.eldatec.libs.remoteconfig.unity.RemoteConfigWrapper;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * Plays Unity's part: calls the wrappers and entry points the way a game does, under Robolectric
 * as the Android host, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * The Robolectric Application that every step passes to the wrappers, so they all share one
     * set of preferences and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned at the start of run; push and monitoring read from it what each backend path
     * received.
     */
    private BackendServer backend;

    private static void print(String what, Object value) {
        System.out.println("[example] " + what + ": " + value);
    }

    /**
     * Sleeps in 50 ms slices and drains the main looper after each one, so work posted from other
     * threads gets time to arrive and then runs. For example, 300 gives six passes and 75 gives
     * two (waited 0 and 50), while 0 or a negative value gives none.
     */
    private static void runMainLooper(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        // The server is started before any wrapper is initialised, and the finally block stops it
        // even when a step throws.
        backend = BackendServer.start();
        // Prints the value of the system property whose name BackendServer.PROPERTY holds.
        print("backend stand-in", System.getProperty(BackendServer.PROPERTY));
        // The order matters: remoteConfig initialises AnalyticsWrapper and RemoteConfigWrapper,
        // and notifications then calls RemoteConfigWrapper.SetData and reads
        // RemoteConfigWrapper.instance.
        try {
            playerInfo();
            gdpr();
            remoteConfig();
            monitoring();
            notifications();
            push();
            amazonBilling();
            googleBilling();
        } finally {
            backend.stop();
        }
    }

    private void remoteConfig() {
        AnalyticsWrapper.Init(app);
        RemoteConfigWrapper.Init(app);
        print("RemoteConfigUrl.get", RemoteConfigUrl.get());
    }

    private void notifications() {
        NotificationWrapper.Init(app, "example-app", "1234567890", false);
        // Feeds remote config one TFGNotifications block before the notifications are scheduled,
        // then prints what the wrapper stores under that key.
        RemoteConfigWrapper.SetData("{\"TFGNotifications\":{\"retentionTitle\":\"We miss you\","
                + "\"retentionDays\":[3],\"retentionMessages\":[\"Your village needs you\"]}}");
        print("remote config TFGNotifications after SetData", RemoteConfigWrapper.instance.getData("TFGNotifications"));

        NotificationWrapper.DisplayLater("daily", "Daily reward", "Your chest is ready", 60);
        NotificationWrapper.DisplayLaterWithCustomNotification("{\"tag\":\"raid\",\"delayInSeconds\":120,"
                + "\"title\":\"Raid\",\"titleColor\":\"#FFFFFF\",\"description\":\"The boss is up\","
                + "\"descriptionColor\":\"#CCCCCC\",\"backgroundImage\":\"\",\"backgroundIcon\":\"\","
                + "\"notificationIcon\":\"ic_info_outline_white_18dp\"}");

        // The OS's part: each alarm fires, and the job scheduler runs the display work.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        // Each scheduled alarm is handled in turn: print its delay, read its intent, fire it,
        // drain the looper, then run the display work for its tag.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Rounds the remaining time to the nearest second: an alarm due 59,700 ms from now
            // gives (59,700 + 500) / 1000 = 60.
            print("alarm set, in seconds", (alarm.triggerAtTime - System.currentTimeMillis() + 500) / 1000);
            // The saved intent is read from the alarm's PendingIntent before the alarm fires, and
            // its tag is then handed to the display work.
            Intent display = shadowOf(alarm.operation).getSavedIntent();
            alarms.fireAlarm(alarm);
            shadowOf(Looper.getMainLooper()).idle();
            runDisplayWork(display);
        }
        printNotifications();
    }

    /**
     * Builds a fresh intent that carries only the tag extra and hands it straight to onHandleWork
     * on a service created by Robolectric. If the source intent has no tag, the extra is null.
     */
    private void runDisplayWork(Intent display) {
        Intent work = new Intent().putExtra(NotificationInfo.TAG, display.getStringExtra(NotificationInfo.TAG));
        Robolectric.setupService(NotificationDisplayService.class).onHandleWork(work);
    }

    private void printNotifications() {
        android.app.NotificationManager system = app.getSystemService(android.app.NotificationManager.class);
        for (Notification notification : shadowOf(system).getAllNotifications()) {
            // A notification with a contentView is reported as a custom layout; any other is
            // printed as title / text from its extras.
            print("notification posted", notification.contentView != null ? "custom layout" :
                    notification.extras.getString(Notification.EXTRA_TITLE) + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        // Cancelling everything after printing means the next printNotifications shows only
        // notifications posted after this call.
        system.cancelAll();
    }

    /**
     * Registers for push, sends one, then delivers an incoming message to the listener service and
     * displays what it broadcasts.
     */
    private void push() throws InterruptedException {
        NotificationWrapper.EnablePush("player-1234", new String[]{"promo"});
        print("push backend registrations", backend.received("/push/register", 1));
        NotificationWrapper.SendPush("friend-1", "gift", java.util.Map.of("gems", "5"));
        print("push backend requests", backend.received("/push/send", 1));

        // GCM delivers a message
        int before = shadowOf(app).getBroadcastIntents().size();
        // The message extras are built here by hand and passed to the service as its start intent.
        Intent message = new Intent().putExtra("from", "1234567890").putExtra("title", "Gift").putExtra("body", "A friend sent you 5 gems");
        // startCommand uses flags 0 and start id 1, and the looper is drained so any broadcasts
        // the service posts are sent.
        Robolectric.buildService(GcmMessageListenerService.class, message).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only broadcasts added after the count taken above are run, so intents left from earlier
        // steps are not displayed again.
        for (Intent display : broadcasts.subList(before, broadcasts.size())) {
            runDisplayWork(display);
        }
        printNotifications();
        // Prints only how many analytics events the backend returned for the path.
        print("analytics backend received", backend.received("/analytics/events", 1).size() + " events");
    }

    private void printUnityMessages() throws InterruptedException {
        runMainLooper(300);
        // Prints every message UnityPlayer holds, including ones from earlier steps; googleBilling
        // slices the list to print only its own.
        for (String message : UnityPlayer.getMessages()) {
            print("Unity received", message);
        }
    }

    private void amazonBilling() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The product is registered with PurchasingService before InitAmazon, so that
        // UpdateProducts can find gems_100.
        PurchasingService.addProduct(new Product("gems_100", "100 gems", "$0.99", ProductType.CONSUMABLE));
        BillingWrapper.InitAmazon(activity, new String[]{"gems_100"}, new String[0], false);
        BillingWrapper.UpdateProducts();
        // Four 50 ms passes of the main looper give the product update time to reach the wrapper
        // before GetProduct reads it.
        runMainLooper(200);
        print("Amazon GetProduct", BillingWrapper.GetProduct("gems_100"));
        BillingWrapper.BuyProduct(activity, "gems_100", "shop", null);
        printUnityMessages();
    }

    /**
     * Binds the Play billing calls to a local IInAppBillingService object, then runs one purchase
     * through BillingWrapper and feeds its activity result back by hand.
     */
    private void googleBilling() throws Exception {
        // The Play billing service stand-in, bound in Play's place; its key signs paid purchases.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 1024-bit RSA pair is made for each run; the public half is given to
        // BillingWrapper.Init, and the private half signs purchases.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        PlayBillingStandIn play = new PlayBillingStandIn(app, keys.getPrivate());
        play.addProduct("coins_500", "inapp", "500 coins", "$1.99");
        // The intent must match the one GoogleBillingV3 binds with (same action and package) for
        // bindService to connect to play.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), play);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The size is taken now so that only the messages produced by this step are printed at the
        // end.
        int before = UnityPlayer.getMessages().size();
        BillingWrapper.instance = null; // a new game session
        // The key is Base64 without line breaks, and GoogleBillingV3.verify decodes it with
        // Base64.DEFAULT. coins_500 appears in both arrays, which BillingWrapper receives as its
        // two string arrays.
        BillingWrapper.Init(activity, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP),
                new String[]{"coins_500"}, new String[]{"coins_500"}, false);
        // Draining lets the service connection and the support check post onBillingStarted before
        // products are requested.
        runMainLooper(300);
        BillingWrapper.UpdateProducts();
        runMainLooper(300);
        print("Google GetProduct", BillingWrapper.GetProduct("coins_500"));
        BillingWrapper.BuyProduct(activity, "coins_500", "shop", null);
        runMainLooper(100);
        // Play's purchase screen closes without paying; the activity hands on its result.
        ActivityResult result = play.finishPurchase();
        // The request code is the one buy passed to startIntentSenderForResult, so
        // handleActivityResult accepts the result rather than ignoring it.
        BillingWrapper.instance.handleActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                result.getResultCode(), result.getResultData());
        runMainLooper(300);
        for (String message : UnityPlayer.getMessages().subList(before, UnityPlayer.getMessages().size())) {
            print("Unity received", message);
        }
    }

    private void monitoring() throws InterruptedException {
        MonitoringWrapper.Init();
        MonitoringWrapper.send("example_started", java.util.Map.of("step", "1"));
        print("monitoring backend received", backend.received("/monitoring/events", 1));
    }

    private void playerInfo() {
        PlayerInfo.init(app).setId("player-1234");
        print("PlayerInfo.getId", PlayerInfo.getInstance().getId());
        // Clearing the singleton forces the next init to build a new instance, so the print shows
        // which id survives that.
        PlayerInfo.sInstance = null;
        print("PlayerInfo.getId after a restart", PlayerInfo.init(app).getId());
    }

    private void gdpr() throws InterruptedException {
        // Locale and the ad tracking setting are set before the builder runs, so GDPRHelper sees
        // them when it is built.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 0);
        GDPRHelper.Builder builder = new GDPRHelper.Builder(app);
        builder.withAmazon();
        builder.addOnConsentResolvedCallback(status -> print("GDPR consent resolved", status));
        GDPRHelper gdpr = builder.build();
        // Ten 50 ms passes give GDPRHelper time to resolve consent before shouldAskForConsent is
        // read.
        runMainLooper(500);
        print("GDPR country " + java.util.Locale.getDefault().getCountry() + ", shouldAskForConsent", gdpr.shouldAskForConsent());
        gdpr.grantConsent();
        print("GDPR getCurrentConsent after grantConsent", gdpr.getCurrentConsent());
    }
}
