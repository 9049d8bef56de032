/*
 * Tests Google Play billing through BillingWrapper against a PlayBillingStandIn service bound to
 * Play's billing intent, with receipts checked by BackendServer. Each test first runs init, which
 * hands billing the public half of an RSA key pair so it can check purchase signatures made with
 * the service's private key, then waits for onBillingStarted. A purchase is started with
 * BuyProduct or BuySubscription. finishPurchase then feeds the activity's request code and the
 * service's result to handleActivityResult, and the outcome arrives as a Unity message read in
 * order by awaitMessage. play.payNextPurchase and backend.acceptReceipts decide whether the next
 * purchase is paid and whether its receipt passes.
 */
package com.eldatec.libs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.PlayBillingStandIn;
import com.eldatec.libs.billing.unity.BillingWrapper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest extends BillingTestSupport {

    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * Static and generated once, so the 1024-bit RSA generation runs only once even though JUnit
     * makes a new test object for each test.
     */
    private static KeyPair keys;
    private PlayBillingStandIn play;

    @Before
    public void bindPlay() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }
        // The service signs purchase data with this private key, and init gives billing the
        // matching public key.
        play = new PlayBillingStandIn(activity.getApplication(), keys.getPrivate());
        play.addProduct("gems", "inapp", "Gems", "$0.99");
        play.addProduct("vip", "subs", "VIP", "$4.99");
        play.addProduct("vip_plus", "subs", "VIP plus", "$9.99");
        // bindService for Play's billing action with package com.android.vending now returns this
        // service, so billing reaches it with no Play Store installed.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage("com.android.vending"), new ComponentName("com.android.vending", "InAppBillingService"), play);
    }

    private void init(KeyPair publicKeyOf) throws Exception {
        // The public key is its X.509 encoding in Base64 without line breaks.
        BillingWrapper.Init(activity, Base64.encodeToString(publicKeyOf.getPublic().getEncoded(), Base64.NO_WRAP),
                new String[]{"gems", "vip", "vip_plus"}, new String[]{"gems", "vip", "vip_plus"}, false);
        assertEquals("TFGBillingManagerBinding.onBillingStarted(true)", awaitMessage("onBillingStarted"));
    }

    /** Play's purchase screen ends and the game's activity hands its result to billing. */
    private void finishPurchase() throws Exception {
        idle();
        // The purchase screen was started as an IntentSender for result, and its request code is
        // echoed back so billing can match the result to its request.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // With no payNextPurchase before it, the service answers as a canceled purchase, as the
        // first purchase in googlePlayJob shows.
        ActivityResult result = play.finishPurchase();
        BillingWrapper.instance.handleActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
    }

    @Test
    public void googlePlayJob() throws Exception {
        init(keys);
        BillingWrapper.UpdateProducts();
        assertEquals("TFGBillingManagerBinding.onProductsUpdateFinished(true)", awaitMessage("onProductsUpdateFinished"));
        // Read back as title;id;price from the product details the service reported.
        assertEquals("Gems;gems;$0.99", BillingWrapper.GetProduct("gems"));

        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        finishPurchase();
        // A canceled purchase has null in both id fields. The next two fields are false and 0; in
        // these tests they become true and an expiry only for subscriptions.
        assertEquals("TFGBillingManagerBinding.onPurchaseFinished(gems;null;null;false;0;USER_CANCELED)", awaitMessage("onPurchaseFinished"));

        // An expiry from the receipt check is a subscription's alone
        play.payNextPurchase();
        backend.acceptReceipts(1_893_456_000_000L);
        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        finishPurchase();
        // GPA.0000-1 is the order id the service gives its first paid purchase. The field after it
        // is matched only as hex digits and dashes.
        assertTrue(awaitMessage("onPurchaseFinished").matches(".*\\(gems;GPA\\.0000-1;[-0-9a-f]+;false;0;SUCCESS\\)"));
        // One successful purchase is enough for the player to count as paying.
        assertTrue(BillingWrapper.IsPayingUser());
        assertNotNull(BillingWrapper.GetPurchase("gems"));

        BillingWrapper.Consume("gems");
        assertEquals("TFGBillingManagerBinding.onConsumeFinished(gems;true)", awaitMessage("onConsumeFinished"));
        // Once consumed, the purchase no longer counts as owned.
        assertNull(BillingWrapper.GetPurchase("gems"));
    }

    @Test
    public void purchaseChecks() throws Exception {
        // The receipt backend says not valid
        init(keys);
        play.payNextPurchase();
        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        finishPurchase();
        // acceptReceipts was not called, so the backend refuses the receipt and a paid, correctly
        // signed purchase still fails.
        assertTrue(awaitMessage("onPurchaseFinished").endsWith(";FAILED)"));

        // The payload holds the custom payload and the player id
        JSONObject receipt = new JSONObject(backend.received("/billing/verify", 1).get(0));
        JSONObject payload = new JSONObject(new JSONObject(receipt.getString("purchase_data")).getString("developerPayload"));
        // With no custom payload or player id set, the payload is an empty object.
        assertEquals("{}", payload.toString());
        BillingWrapper.SetCustomPayload(Map.of("campaign", "winter"));
        BillingWrapper.SetCustomPlayerId("player-9");
        play.payNextPurchase();
        backend.acceptReceipts(0);
        BillingWrapper.BuyProduct(activity, "vip_plus", "shop", null);
        // vip_plus was registered as a subscription, so buying it as a product fails at once with
        // SKU_INVALID, and no finishPurchase is needed.
        assertTrue(awaitMessage("onPurchaseFinished").endsWith(";SKU_INVALID)"));
        BillingWrapper.BuySubscription(activity, "vip", "shop", null);
        finishPurchase();
        awaitMessage("SUCCESS");
        // This second verify request belongs to the vip purchase, which shows the refused vip_plus
        // attempt sent none.
        receipt = new JSONObject(backend.received("/billing/verify", 2).get(1));
        payload = new JSONObject(new JSONObject(receipt.getString("purchase_data")).getString("developerPayload"));
        assertEquals("winter", payload.getJSONObject("custom_payload").getString("campaign"));
        assertEquals("player-9", payload.getString("custom_player_id"));
    }

    @Test
    public void badSignatureRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // The key pair here differs from the service's, so signatures fail to verify.
        init(generator.generateKeyPair());
        play.payNextPurchase();
        backend.acceptReceipts(0);
        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        finishPurchase();
        assertTrue(awaitMessage("onPurchaseFinished").endsWith(";FAILED)"));
        // The bad signature stops the purchase before any receipt reaches the backend.
        assertTrue(backend.received("/billing/verify", 0).isEmpty());
    }

    @Test
    public void subscriptionsExpiryAndReplacement() throws Exception {
        init(keys);
        backend.acceptReceipts(1_900_000_000_000L);
        play.payNextPurchase();
        BillingWrapper.BuySubscription(activity, "vip", "shop", null);
        finishPurchase();
        // For a subscription, the expiry returned by the receipt check is passed on to Unity.
        assertTrue(awaitMessage("onPurchaseFinished").endsWith(";true;1900000000000;SUCCESS)"));

        backend.acceptReceipts(1_950_000_000_000L);
        // With the backend now giving a later expiry, the recheck reports vip's new expiry in its
        // own message.
        BillingWrapper.ResetSubscriptionExpirations();
        assertTrue(awaitMessage("onSubscriptionExpirationUpdated").matches(".*\\(vip;GPA\\.0000-1;[-0-9a-f]+;1950000000000\\)"));

        play.payNextPurchase();
        // The last array names the subscription being replaced. After the update, vip is no longer
        // owned and vip_plus is.
        BillingWrapper.BuySubscription(activity, "vip_plus", "shop", null, new String[]{"vip"});
        finishPurchase();
        awaitMessage("SUCCESS");
        BillingWrapper.UpdatePurchases();
        awaitMessage("onPurchasesUpdateFinished(true)");
        assertNull(BillingWrapper.GetPurchase("vip"));
        assertNotNull(BillingWrapper.GetPurchase("vip_plus"));
    }

    @Test
    public void refundedAndCanceledPurchasesAreNotOwned() throws Exception {
        init(keys);
        backend.acceptReceipts(1_900_000_000_000L);
        play.payNextPurchase();
        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        finishPurchase();
        awaitMessage("SUCCESS");
        play.payNextPurchase();
        BillingWrapper.BuySubscription(activity, "vip", "shop", null);
        finishPurchase();
        awaitMessage("SUCCESS");

        // The test expects state 2 to be reported as a refund and state 1 as a cancel.
        play.setPurchaseState("gems", 2);
        play.setPurchaseState("vip", 1);
        BillingWrapper.UpdatePurchases();
        // awaitMessage consumes messages in order, so these three asserts also fix the order:
        // cancel, then refund, then the end of the update.
        assertEquals("TFGBillingManagerBinding.onCancelProduct(vip)", awaitMessage("TFGBillingManagerBinding"));
        assertEquals("TFGBillingManagerBinding.onRefundProduct(gems)", awaitMessage("TFGBillingManagerBinding"));
        assertEquals("TFGBillingManagerBinding.onPurchasesUpdateFinished(true)", awaitMessage("TFGBillingManagerBinding"));
        assertNull(BillingWrapper.GetPurchase("gems"));
        assertNull(BillingWrapper.GetPurchase("vip"));
    }

    @Test
    public void noBillingService() throws Exception {
        // Binding to Play's billing action fails, so start reports false and later calls still
        // answer, also with false.
        shadowOf(activity.getApplication()).declareActionUnbindable(BIND);
        BillingWrapper.Init(activity, "key", new String[]{"gems"}, new String[0], false);
        assertEquals("TFGBillingManagerBinding.onBillingStarted(false)", awaitMessage("onBillingStarted"));
        BillingWrapper.UpdateProducts();
        assertEquals("TFGBillingManagerBinding.onProductsUpdateFinished(false)", awaitMessage("onProductsUpdateFinished"));
    }
}
