/*
 * Tests GDPRHelper's consent flow. Each helper comes from builder, whose listener and resolved
 * callback log every event as text into events. Resolution finishes on the main looper after a
 * background check, so waitFor idles the looper until an expected event appears. Each test runs
 * with Germany as the default locale. tearDown restores the saved locale and clears the helper's
 * static instance by reflection, and resetInstance does the same mid-test before setting Germany
 * again. The tests show consent is only asked for when ad tracking is not limited and the locale
 * is in a GDPR country.
 */
package com.eldatec.libs.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.eldatec.libs.gdpr.GDPRHelper.ConsentStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GdprTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * The default locale is global to the JVM, so it is saved in setUp and restored in tearDown.
     */
    private Locale previous;

    @Before
    public void setUp() {
        previous = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
    }

    @After
    public void tearDown() throws Exception {
        Locale.setDefault(previous);
        // The instance field is private, so it is cleared through reflection; this lets each build
        // start without an earlier instance.
        Field instance = GDPRHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the ad id check has posted its answer. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. The sleep gives the background check time
        // to post its answer before idle runs it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private GDPRHelper.Builder builder(boolean amazon) {
        GDPRHelper.Builder builder = new GDPRHelper.Builder(context);
        // With withAmazon, tracking is read from the Settings.Secure value limit_ad_tracking that
        // the tests set. Without it the Google ad id path is used.
        if (amazon) builder.withAmazon();
        builder.addListener(new OnShouldAskForConsentListener() {
            @Override
            public void gdprConsentStatusUpdated(ConsentStatus status) {
                events.add("status:" + status);
            }

            @Override
            public void shouldAskForConsentUpdated(boolean shouldAsk) {
                events.add("ask:" + shouldAsk);
            }
        });
        builder.addOnConsentResolvedCallback(new OnConsentResolvedCallback() {
            @Override
            public void onConsentResolved(ConsentStatus status) {
                events.add("resolved:" + status);
            }
        });
        return builder;
    }

    private void resetInstance() throws Exception {
        // tearDown also restores the saved locale, so Germany has to be set again.
        tearDown();
        Locale.setDefault(Locale.GERMANY);
    }

    @Test
    public void consentJobWithAmazonSettings() throws Exception {
        // 0 means ad tracking is not limited.
        Settings.Secure.putInt(context.getContentResolver(), "limit_ad_tracking", 0);
        final GDPRHelper helper = builder(true).build();
        waitFor(() -> events.contains("ask:true"));
        assertTrue(helper.shouldAskForConsent());
        // Consent is not decided yet, so nothing has resolved: there is only Unknown, then the
        // request to ask.
        assertEquals(List.of("status:Unknown", "ask:true"), events);

        helper.grantConsent();
        assertEquals(ConsentStatus.Granted, helper.getCurrentConsent());
        assertFalse(helper.shouldAskForConsent());
        // Granting fires resolved first, then the new status, then ask:false, all before
        // grantConsent returns.
        assertEquals(List.of("status:Unknown", "ask:true", "resolved:Granted", "status:Granted", "ask:false"), events);

        // Kept across a rebuild
        resetInstance();
        events.clear();
        GDPRHelper rebuilt = builder(true).build();
        // The granted consent was stored, so the rebuilt helper resolves straight to Granted
        // without asking.
        waitFor(() -> events.contains("resolved:Granted"));
        assertEquals(ConsentStatus.Granted, rebuilt.getCurrentConsent());

        rebuilt.revokeConsent();
        assertEquals(ConsentStatus.NotGranted, rebuilt.getCurrentConsent());
        // Only the last event is checked: revoking reports NotGranted.
        assertEquals("status:NotGranted", events.get(events.size() - 1));
    }

    @Test
    public void googleAdIdPathEndsLimitedWithoutPlayServices() throws Exception {
        GDPRHelper helper = builder(false).build();
        // Without Play Services, the Google ad id check ends as limited, so consent is
        // NotApplicable and nothing is asked.
        waitFor(() -> events.contains("status:NotApplicable"));
        assertFalse(helper.shouldAskForConsent());
        assertEquals(ConsentStatus.NotApplicable, helper.getCurrentConsent());
        // Here resolved comes before status, the reverse of the order at the start of the Amazon
        // test.
        assertEquals(List.of("resolved:NotApplicable", "status:NotApplicable"), events);

        // Once resolved, a new callback is answered at once
        helper.addOnConsentResolvedCallback(status -> events.add("late:" + status));
        assertEquals("late:NotApplicable", events.get(events.size() - 1));
    }

    @Test
    public void countryAndTrackingRules() throws Exception {
        // Tracking limited through the settings
        Settings.Secure.putInt(context.getContentResolver(), "limit_ad_tracking", 1);
        GDPRHelper limited = builder(true).build();
        waitFor(() -> events.contains("resolved:NotApplicable"));
        assertFalse(limited.shouldAskForConsent());

        // Tracking allowed, but outside the GDPR countries
        resetInstance();
        events.clear();
        // US lies outside the helper's GDPR countries, so tracking being allowed still leads to
        // NotApplicable.
        Locale.setDefault(Locale.US);
        Settings.Secure.putInt(context.getContentResolver(), "limit_ad_tracking", 0);
        GDPRHelper outside = builder(true).build();
        waitFor(() -> events.contains("resolved:NotApplicable"));
        assertFalse(outside.checkIfGDPRLocation());
        assertFalse(outside.shouldAskForConsent());
    }
}
