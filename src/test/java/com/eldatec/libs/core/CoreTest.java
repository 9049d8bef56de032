/*
 * Tests Logger, both Localization helpers and PlayerInfo under Robolectric. The logging tests
 * attach a listener that records each call as level|tag|message, and they check Android's log
 * through ShadowLog. The PlayerInfo tests go through init and getInstance, and they clear the
 * static sInstance to act as a process restart. tearDown turns logging off, removes the listener
 * and clears that instance, so no state carries into the next test.
 */
package com.eldatec.libs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * Filled by the listener set in listen, in call order.
     */
    private final List<String> received = new ArrayList<>();

    @After
    public void tearDown() {
        Logger.setEnabled(false);
        Logger.setListener(null);
        PlayerInfo.sInstance = null;
    }

    private void listen() {
        Logger.setListener(new Logger.LogListener() {
            @Override
            public void onLogReceived(int level, String tag, String message) {
                // Joining the fields with | lets whole calls be compared as single strings.
                received.add(level + "|" + tag + "|" + message);
            }
        });
    }

    @Test
    public void loggingJob() {
        listen();
        Logger.setEnabled(true);
        Logger.log(this, "value %d", 3);
        Logger.warn(this, "careful %s", "now");

        // log reaches the listener at DEBUG and warn at WARN, with the arguments already formatted
        // into the message.
        assertEquals(List.of(Log.DEBUG + "|core:CoreTest|value 3", Log.WARN + "|core:CoreTest|careful now"), received);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("core:CoreTest");
        assertEquals(2, logs.size());
        // The listener sees log at DEBUG, but Android's log records it at VERBOSE.
        assertEquals(Log.VERBOSE, logs.get(0).type);
        assertEquals("careful now", logs.get(1).msg);

        Logger.setEnabled(false);
        // While logging is disabled, a call reaches neither the listener nor Android's log.
        Logger.log(this, "hidden");
        assertEquals(2, received.size());
        assertEquals(2, ShadowLog.getLogsForTag("core:CoreTest").size());
    }

    @Test
    public void loggerTagsAndFormats() {
        listen();
        Logger.setEnabled(true);
        Logger.log(PlayerInfo.class, "a");
        Logger.log("MyTag", "b");
        // Tag rules as asserted below: a Class gives the same tag as an instance of it, a String
        // is used as the tag, null gives ?, and a plain Object gives Object.
        Logger.log(null, "c");
        Logger.log(new Object(), "d");
        // A placeholder with no argument is passed through as written instead of throwing.
        Logger.log(this, "%d broken");
        // A throwable argument adds its message after " - ".
        Logger.warn(this, "failed", new RuntimeException("boom"));

        assertEquals(List.of(
                Log.DEBUG + "|core:PlayerInfo|a",
                Log.DEBUG + "|MyTag|b",
                Log.DEBUG + "|?|c",
                Log.DEBUG + "|Object|d",
                Log.DEBUG + "|core:CoreTest|%d broken",
                Log.WARN + "|core:CoreTest|failed - boom"), received);
    }

    @Test
    public void localeJob() {
        Locale previous = Locale.getDefault();
        try {
            // With no script in the locale, one is derived from the region: TW gives Hant and CN
            // gives Hans. The language then becomes zh-Hant in both helpers.
            Locale.setDefault(new Locale("zh", "TW"));
            assertEquals("Hant", Localization.getLocaleScript());
            assertEquals("zh-Hant", Localization.getLocaleLanguage());
            assertEquals("zh-Hant", com.eldatec.libs.gdpr.Localization.getLocaleLanguage());
            assertEquals("TW", com.eldatec.libs.gdpr.Localization.getLocaleCountry());

            Locale.setDefault(new Locale("zh", "CN"));
            assertEquals("Hans", Localization.getLocaleScript());
            assertEquals("Hans", com.eldatec.libs.gdpr.Localization.getLocaleScript());

            // A script written in the tag is used as given.
            Locale.setDefault(Locale.forLanguageTag("zh-Hans-HK"));
            assertEquals("Hans", Localization.getLocaleScript());

            Locale.setDefault(new Locale("pt", "BR"));
            assertEquals("pt", Localization.getLocaleLanguage());
            // A locale without a script gives an empty script and the bare language code.
            assertEquals("", Localization.getLocaleScript());
            assertEquals("BR", Localization.getLocaleCountry());
        } finally {
            // The default locale is global to the JVM, so it is restored even if an assert fails.
            Locale.setDefault(previous);
        }
    }

    @Test
    public void playerIdJob() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> changes = new ArrayList<>();
        // init returns the instance, so the listener can be added in the same call.
        PlayerInfo.init(context).addListener(new PlayerInfo.PlayerInfoListener() {
            @Override
            public void onIdHasChanged(String id) {
                changes.add(id);
            }
        });
        assertNull(PlayerInfo.getInstance().getId());

        PlayerInfo.getInstance().setId("player-42");
        PlayerInfo.getInstance().setId("player-42");
        PlayerInfo.getInstance().setId("");
        PlayerInfo.getInstance().setId(null);
        // Only a real change notifies. Repeating the same id, or passing an empty id or null,
        // neither fires nor replaces the stored id, as the read-back below shows.
        assertEquals(List.of("player-42"), changes);

        // Kept encoded, not as plain text
        String stored = PreferenceManager.getDefaultSharedPreferences(context).getAll().values().iterator().next().toString();
        assertNotEquals("player-42", stored);

        // A restart: the instance is dropped and the id is read back
        PlayerInfo.sInstance = null;
        // A new init after the instance is cleared reads the id back from preferences.
        assertEquals("player-42", PlayerInfo.init(context).getId());
    }

    @Test(expected = IllegalStateException.class)
    public void playerInfoNeedsInit() {
        // Calling getInstance before init throws IllegalStateException.
        PlayerInfo.getInstance();
    }
}
