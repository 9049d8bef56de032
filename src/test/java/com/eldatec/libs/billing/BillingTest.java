/*
 * Robolectric tests of the billing wrapper against fake store SDKs. The wrapper reports each
 * callback as a text message, which the tests wait for and compare. The tests cover
 * initialisation, the product and purchase text formats, purchase outcomes, listeners that remove
 * themselves, a second init being refused, revocation being reported once, consumption, the
 * paying-user flag and builder refusals. Each test runs the SDK calls in order and waits for the
 * matching message before it checks state, because the callbacks arrive asynchronously.
 */
package com.eldatec.libs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.billing.unity.BillingWrapper;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends BillingTestSupport {

    /**
     * An empty id list for the init calls' third argument.
     */
    private static final String[] NONE = new String[0];

    private void initAmazon() throws Exception {
        // Clears the fake store, so every test starts with only the two products added here: a
        // consumable and an entitlement.
        PurchasingService.reset();
        PurchasingService.addProduct(new Product("gems", "Gems pack", "$0.99", ProductType.CONSUMABLE));
        PurchasingService.addProduct(new Product("shield", "Oak shield", "$1.99", ProductType.ENTITLED));
        BillingWrapper.InitAmazon(activity, new String[]{"gems"}, NONE, false);
        // Init counts as done only once the started message arrives; every Amazon test depends on
        // this.
        assertEquals("TFGBillingManagerBinding.onBillingStarted(true)", awaitMessage("onBillingStarted"));
    }

    @Test
    public void amazonJob() throws Exception {
        initAmazon();
        BillingWrapper.UpdateProducts();
        assertEquals("TFGBillingManagerBinding.onProductsUpdateFinished(true)", awaitMessage("onProductsUpdateFinished"));
        // A product reads back as title;sku;price.
        assertEquals("Gems pack;gems;$0.99", BillingWrapper.GetProduct("gems"));

        // Listeners that leave from inside their callback: every listener is still told, once
        final List<String> told = new ArrayList<>();
        class Leaving implements BillingListener {
            public void onPurchaseFinished(PurchaseInfo info, PurchaseResult result) {
                told.add(info.getSku() + " " + result);
                BillingWrapper.instance.removeListener(this);
            }
            public void onBillingStarted(boolean successful) {}
            public void onProductsUpdateFinished(boolean succeded) {}
            public void onPurchasesUpdateFinished(boolean succeded) {}
            public void onConsumeFinished(String productId, boolean succeded) {}
            public void onCancelProduct(String productId) {}
            public void onRefundProduct(String productId) {}
            public void onException(Exception e) {}
            public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {}
        }
        // Two separate instances, so each can remove itself without affecting the other.
        BillingWrapper.instance.addListener(new Leaving());
        BillingWrapper.instance.addListener(new Leaving());
        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        // No payment was armed, so the purchase fails; both listeners still record it before
        // leaving.
        assertTrue(awaitMessage("onPurchaseFinished").endsWith("(gems;null;null;false;0;FAILED)"));
        // Each listener recorded the failure once, which shows the removal during the callback did
        // not skip the second listener.
        assertEquals(List.of("gems FAILED", "gems FAILED"), told);
        assertFalse(BillingWrapper.IsPayingUser());

        PurchasingService.payNextPurchase();
        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        assertTrue(awaitMessage("onPurchaseFinished").endsWith(";SUCCESS)"));
        // The count stays at 2 because both listeners removed themselves after the first purchase.
        assertEquals(2, told.size());
        // The paying-user flag becomes true only after the successful purchase.
        assertTrue(BillingWrapper.IsPayingUser());

        // A second Init is refused
        BillingManager first = BillingWrapper.instance;
        BillingWrapper.InitAmazon(activity, new String[]{"other"}, NONE, false);
        // The second init is ignored, so the instance from the first init is kept.
        assertSame(first, BillingWrapper.instance);
    }

    @Test
    public void amazonPurchaseAnswers() throws Exception {
        initAmazon();
        // A purchase asked for while another is open is refused for the product asked for
        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        BillingWrapper.BuyProduct(activity, "shield", "shop", null);
        // The second request fails at once, so its message arrives before the first purchase's own
        // failure.
        assertEquals("TFGBillingManagerBinding.onPurchaseFinished(shield;null;null;false;0;FAILED)", awaitMessage("onPurchaseFinished"));
        assertEquals("TFGBillingManagerBinding.onPurchaseFinished(gems;null;null;false;0;FAILED)", awaitMessage("onPurchaseFinished"));

        // A paid purchase carries the receipt's id as its order id
        PurchasingService.payNextPurchase();
        BillingWrapper.BuyProduct(activity, "shield", "shop", null);
        // The order id has 36 hex digits and dashes, the length of a UUID string.
        assertTrue(awaitMessage("onPurchaseFinished").matches(".*\\(shield;[-0-9a-f]{36};null;false;0;SUCCESS\\)"));

        // An entitlement can't be bought again, and the refused request leaves no payment behind
        PurchasingService.payNextPurchase();
        BillingWrapper.BuyProduct(activity, "shield", "shop", null);
        // The shield bought above is an entitlement, so a second purchase ends with
        // PRODUCT_ALREADY_OWNED.
        assertTrue(awaitMessage("onPurchaseFinished").endsWith("(shield;null;null;false;0;PRODUCT_ALREADY_OWNED)"));
        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        assertTrue(awaitMessage("onPurchaseFinished").endsWith(";FAILED)"));

        // A consumable can be bought again once its receipt is fulfilled
        PurchasingService.payNextPurchase();
        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        // The second semicolon-separated field of the message is the order id.
        String orderId = awaitMessage("onPurchaseFinished").split(";")[1];
        BillingWrapper.Consume("gems");
        BillingWrapper.UpdatePurchases();
        awaitMessage("onPurchasesUpdateFinished(true)");
        // A purchase reads back as sku;orderId;null, with the same order id as the purchase
        // message.
        assertEquals("gems;" + orderId + ";null", BillingWrapper.GetPurchase("gems"));
        PurchasingService.payNextPurchase();
        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        // After Consume and an update, the consumable can be bought and paid for again.
        assertTrue(awaitMessage("onPurchaseFinished").endsWith(";SUCCESS)"));
    }

    @Test
    public void amazonRevocationReportedOnce() throws Exception {
        initAmazon();
        PurchasingService.payNextPurchase();
        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        awaitMessage("SUCCESS");
        BillingWrapper.UpdatePurchases();
        awaitMessage("onPurchasesUpdateFinished(true)");
        // After the update, the first purchase listed is the gems purchase.
        assertEquals("gems", BillingWrapper.instance.getPurchases().get(0).getSku());
        // One fulfilled receipt is recorded after the purchase and the update.
        assertEquals(1, PurchasingService.getFulfilledReceipts().size());

        // Revoked, then bought again: the active receipt wins
        PurchasingService.revoke("gems");
        PurchasingService.payNextPurchase();
        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        awaitMessage("SUCCESS");
        BillingWrapper.UpdatePurchases();
        // The first message after the update is the finished message, with no cancel before it,
        // because a newer active receipt exists.
        assertEquals("TFGBillingManagerBinding.onPurchasesUpdateFinished(true)", awaitMessage("TFGBillingManagerBinding"));

        PurchasingService.revoke("gems");
        BillingWrapper.UpdatePurchases();
        // With no active receipt left, the revocation is reported as a cancel before the update
        // finishes.
        assertEquals("TFGBillingManagerBinding.onCancelProduct(gems)", awaitMessage("TFGBillingManagerBinding"));
        awaitMessage("onPurchasesUpdateFinished(true)");
        BillingWrapper.UpdatePurchases();
        // A further update reports no second cancel, which shows the revocation is reported only
        // once.
        assertEquals("TFGBillingManagerBinding.onPurchasesUpdateFinished(true)", awaitMessage("TFGBillingManagerBinding"));
        assertTrue(BillingWrapper.instance.getPurchases().isEmpty());
    }

    @Test
    public void xiaomiJob() throws Exception {
        // Xiaomi products are passed as title;sku;price strings and read back unchanged.
        BillingWrapper.InitWithXiaomi(activity, "2882303761", "5571234", new String[]{"Gems;gems;0.99"}, new String[]{"VIP pass;vip;4.99"}, false);
        awaitMessage("onBillingStarted(true)");
        assertEquals("Gems;gems;0.99", BillingWrapper.GetProduct("gems"));
        assertEquals("VIP pass;vip;4.99", BillingWrapper.GetProduct("vip"));
        // An unknown sku gives null rather than an empty string.
        assertNull(BillingWrapper.GetProduct("unknown"));

        BillingWrapper.logOnMiCenter();
        idle();
        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        // Without an armed payment, the purchase ends as USER_CANCELED rather than FAILED.
        assertTrue(awaitMessage("onPurchaseFinished").endsWith(";USER_CANCELED)"));

        MiCommplatform.getInstance().payNextPayment();
        BillingWrapper.BuyProduct(activity, "vip", "shop", null);
        // A paid purchase gets an order id of hex digits and dashes.
        assertTrue(awaitMessage("onPurchaseFinished").matches(".*\\(vip;[-0-9a-f]+;null;false;0;SUCCESS\\)"));
    }

    @Test
    public void xiaomiDebugPurchasesAreCountedAndConsumed() throws Exception {
        // Debug mode is on and there are no subscription products, so both purchases succeed
        // without an armed payment.
        BillingWrapper.InitWithXiaomi(activity, "2882303761", "5571234", new String[]{"Gems;gems;0.99"}, null, true);
        awaitMessage("onBillingStarted(true)");
        BillingWrapper.logOnMiCenter();
        idle();
        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        awaitMessage("SUCCESS");
        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        awaitMessage("SUCCESS");
        // After the two purchases, the first one listed is for gems.
        assertEquals("gems", BillingWrapper.instance.getPurchases().get(0).getSku());

        BillingWrapper.Consume("gems");
        assertEquals("TFGBillingManagerBinding.onConsumeFinished(gems;true)", awaitMessage("onConsumeFinished"));
        BillingWrapper.Consume("gems");
        awaitMessage("onConsumeFinished(gems;true)");
        BillingWrapper.Consume("gems");
        // The first two consumes succeed, one per purchase; the third finds nothing left and
        // reports false.
        awaitMessage("onConsumeFinished(gems;false)");
        assertTrue(BillingWrapper.instance.getPurchases().isEmpty());
    }

    @Test
    public void cafeBazaarJob() {
        BillingWrapper.InitWithCafeBazaar(activity, "key", new String[]{"gems"}, NONE, false);
        // After a Cafe Bazaar init, billing is not available and no product is listed.
        assertFalse(BillingWrapper.IsAvailable());
        assertNull(BillingWrapper.GetProduct("gems"));
    }

    @Test
    public void payingUserKeptAndInTheAnalyticsHeader() throws Exception {
        initAmazon();
        BillingWrapper.MarkPayingUser();
        // Clearing the instance forces a fresh init, so the flag checked next must come from
        // something that outlives the manager.
        BillingWrapper.instance = null;
        BillingWrapper.InitAmazon(activity, new String[]{"gems"}, NONE, false);
        assertTrue(BillingWrapper.IsPayingUser());

        AnalyticsWrapper.instance.sendEvent("Check");
        // The paying-user flag also reaches the analytics header of a later event.
        List<String> events = backend.received("/analytics/events", 1);
        JSONObject header = new JSONObject(events.get(events.size() - 1)).getJSONObject("header");
        assertEquals("true", header.getString("is_paying_user"));
    }

    @Test
    public void builderRefusals() {
        // Analytics without a listener is refused at build().
        assertThrows(IllegalStateException.class, () -> BillingManager.init(activity).withAnalytics(AnalyticsWrapper.instance).withAmazon().build());
        assertThrows(IllegalStateException.class, () -> BillingManager.init(activity).withListener(new BillingListenerAdapter()).withAmazon().build());
        // Choosing a second store fails at withAmazon() itself, before build() is called.
        assertThrows(IllegalStateException.class, () -> BillingManager.init(activity).withGoogle("key", List.of()).withAmazon());
    }

    /** A listener that ignores every callback. */
    private static class BillingListenerAdapter implements BillingListener {
        public void onBillingStarted(boolean successful) {}
        public void onProductsUpdateFinished(boolean succeded) {}
        public void onPurchasesUpdateFinished(boolean succeded) {}
        public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult purchaseResult) {}
        public void onConsumeFinished(String productId, boolean succeded) {}
        public void onCancelProduct(String productId) {}
        public void onRefundProduct(String productId) {}
        public void onException(Exception e) {}
        public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {}
    }
}
