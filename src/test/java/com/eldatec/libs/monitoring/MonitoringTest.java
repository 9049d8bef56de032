/*
 * Tests that MonitoringWrapper posts events to BackendServer's /monitoring/events path only while
 * enabled. Each body is a JSON object holding sdk, sdk_version, the event name and a params
 * object.
 */
package com.eldatec.libs.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.eldatec.backend.BackendServer;
import com.eldatec.libs.monitoring.unity.MonitoringWrapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void monitoringJob() throws Exception {
        MonitoringWrapper.Init();
        MonitoringWrapper.SetEnable(false);
        assertFalse(MonitoringWrapper.IsEnable());
        // Sent while disabled, so it must not reach the backend.
        MonitoringWrapper.send("hidden");

        MonitoringWrapper.SetEnable(true);
        MonitoringWrapper.send("level_start", Map.of("level", "3"));
        MonitoringWrapper.send("level_end");

        List<String> events = backend.received("/monitoring/events", 2);
        // Asking for two bodies and getting exactly two shows the disabled send added nothing.
        assertEquals(2, events.size());
        JSONObject first = new JSONObject(events.get(0));
        assertEquals("Unity", first.getString("sdk"));
        assertEquals("1.0.4", first.getString("sdk_version"));
        assertEquals("level_start", first.getString("event"));
        assertEquals("3", first.getJSONObject("params").getString("level"));
        // An event sent without a map is still posted, and in the order it was sent.
        assertEquals("level_end", new JSONObject(events.get(1)).getString("event"));
    }
}
