/*
 * Robolectric tests that start a local backend before each test and stop it afterwards. One test
 * initialises the analytics wrapper, adds a header modifier and sends an event, then reads the
 * JSON the backend received and checks the event's name, parameters and header fields. The other
 * checks that the first-install id is non-empty and the same on repeated calls.
 */
package com.eldatec.libs.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.eldatec.backend.BackendServer;
import com.eldatec.libs.analytics.unity.AnalyticsWrapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own backend, so events from one test don't show up in another.
        backend = BackendServer.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void analyticsEventsReachTheBackend() throws Exception {
        AnalyticsWrapper.Init(context);
        // The header modifier adds a field to every event header, so the assertion further down
        // finds it next to the standard fields.
        AnalyticsWrapper.instance.addHeaderModifier(header -> header.put("is_paying_user", "true"));
        AnalyticsWrapper.instance.sendEvent("Purchase", Map.of("sku", "gems"));

        List<String> events = backend.received("/analytics/events", 1);
        // The last received body is checked, so earlier events sent during initialisation don't
        // affect the test.
        JSONObject event = new JSONObject(events.get(events.size() - 1));
        assertEquals("Purchase", event.getString("name"));
        assertEquals("gems", event.getJSONObject("params").getString("sku"));
        JSONObject header = event.getJSONObject("header");
        assertEquals("true", header.getString("is_paying_user"));
        // The bundle id and game version come from the test application's package and version.
        assertEquals("com.eldatec.libs", header.getString("bundle_id"));
        assertEquals("1.0", header.getString("game_v"));
        // The header's fiu field must equal the id the retriever returns for this context.
        assertEquals(AnalyticsInfoRetriever.getFirstInstallId(context), header.getString("fiu"));
    }

    @Test
    public void firstInstallIdIsStable() {
        String id = AnalyticsInfoRetriever.getFirstInstallId(context);
        assertFalse(id.isEmpty());
        assertEquals(id, AnalyticsInfoRetriever.getFirstInstallId(context));
    }
}
