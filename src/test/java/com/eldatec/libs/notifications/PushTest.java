/*
 * Tests push notifications end to end under Robolectric, using the context, backend, posted() and
 * display helpers from NotificationTestSupport. The tests register through
 * NotificationWrapper.EnablePush and send through SendPush, then read the JSON bodies the backend
 * received on /push/register and /push/send. An incoming GCM message is simulated by starting
 * GcmMessageListenerService directly. The broadcasts that delivery adds are then run as display
 * work, and the test checks the notifications that were posted. Registration state is read through
 * NotificationState, and registration is renewed through GcmController.
 */
package com.eldatec.libs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import com.eldatec.backend.BackendServer;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.notifications.unity.NotificationWrapper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends NotificationTestSupport {

    /** GCM delivers a message: the listener service is started with its data. */
    private void deliver(Bundle data) {
        // Counts the broadcasts already sent, so that only those caused by this delivery are
        // replayed below.
        int before = shadowOf(context).getBroadcastIntents().size();
        // Mimics a GCM message: a "from" sender extra plus every entry of the data bundle as a
        // top-level extra.
        Intent message = new Intent().putExtra("from", "sender-1").putExtras(data);
        Robolectric.buildService(GcmMessageListenerService.class, message).create().startCommand(0, 1);
        idle();
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        // Replays only the new tail of the list; for example, with before = 2 and three broadcasts
        // now, only index 2 is run.
        for (Intent display : broadcasts.subList(before, broadcasts.size())) {
            runDisplayWork(display);
        }
    }

    /**
     * Asserts that exactly count registration bodies have arrived and parses the newest; count 2
     * returns index 1.
     */
    private JSONObject registration(int count) throws Exception {
        List<String> registrations = backend.received("/push/register", count);
        assertEquals(count, registrations.size());
        return new JSONObject(registrations.get(count - 1));
    }

    @Test
    public void pushJob() throws Exception {
        initWrappers();
        NotificationWrapper.EnablePush("u1", new String[]{"promo"});
        JSONObject registration = registration(1);
        assertEquals("u1", registration.getString("user_id"));
        // The opt-out topics passed to EnablePush arrive as a JSON array.
        assertEquals("[\"promo\"]", registration.getJSONArray("opt_outs").toString());
        assertEquals("game-app", registration.getString("app"));
        assertTrue(registration.getString("token").length() > 0);

        // The params map is sent as a nested JSON object whose values stay strings.
        NotificationWrapper.SendPush("u2", "gift", Map.of("gems", "5"));
        JSONObject push = new JSONObject(backend.received("/push/send", 1).get(0));
        assertEquals("u2", push.getString("to"));
        assertEquals("gift", push.getString("message"));
        assertEquals("5", push.getJSONObject("params").getString("gems"));
        NotificationWrapper.SendPush("u2", "ping", null);
        // With null params the push body has no params key at all.
        assertFalse(new JSONObject(backend.received("/push/send", 2).get(1)).has("params"));

        // A flat payload: title and body sit at the top level of the message.
        Bundle data = new Bundle();
        data.putString("title", "Gift");
        data.putString("body", "You got gems");
        deliver(data);
        Notification shown = posted().get(0);
        assertEquals("Gift", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You got gems", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void remoteMessagesNeedPushEnabled() {
        // A message that arrives before any config is saved finds the feature off
        Logger.setEnabled(true);
        // Phase one: no initWrappers yet, so the listener logs that the feature is disabled
        // instead of showing anything.
        Bundle early = new Bundle();
        early.putString("title", "Early");
        deliver(early);
        Logger.setEnabled(false);
        // Reads the last log line for the listener's tag, so earlier lines cannot satisfy the
        // check.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("notifications:GcmMessageListenerService");
        assertEquals("Won't show remote notification: feature disabled", logs.get(logs.size() - 1).msg);

        // Phase two: wrappers are initialised but push is not enabled, so nothing is posted.
        initWrappers();
        Bundle data = new Bundle();
        data.putString("title", "Hidden");
        deliver(data);
        assertTrue(posted().isEmpty());

        NotificationWrapper.EnablePush("u1");
        Bundle payload = new Bundle();
        payload.putString("title", "From console");
        payload.putString("body", "Advanced payload");
        // Phase three: an advanced payload nests title and body in a bundle under "notification",
        // and the display still finds them.
        Bundle advanced = new Bundle();
        advanced.putBundle("notification", payload);
        deliver(advanced);
        assertEquals("From console", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Advanced payload", posted().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void registrationIsRenewed() throws Exception {
        initWrappers();
        NotificationWrapper.EnablePush("u1");
        String token = registration(1).getString("token");
        NotificationState state = NotificationState.load(context);
        // Polls up to 100 × 20 ms (2 s) for the first registration to be marked done before
        // switching users.
        for (int i = 0; i < 100 && !state.isRegisteredOnTfg(); i++) Thread.sleep(20);

        NotificationWrapper.EnablePush("u2");
        JSONObject second = registration(2);
        assertEquals("u2", second.getString("user_id"));
        // A new user re-registers with the same GCM token.
        assertEquals(token, second.getString("token"));

        for (int i = 0; i < 100 && !state.isRegisteredOnTfg(); i++) Thread.sleep(20);
        // A registration six days old is kept, so this request must not post.
        state.setRegisteredOnTfg(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6));
        GcmController.getInstance(context).requestRegistration();
        // At eight days old the request re-registers, giving the third body.
        state.setRegisteredOnTfg(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8));
        GcmController.getInstance(context).requestRegistration();
        registration(3);
        // Waits a little longer so that a stray fourth post would be caught by the exact count of
        // 3.
        Thread.sleep(200);
        assertEquals(3, backend.received("/push/register", 3).size());
    }

    @Test
    public void userSwitchDuringRegistration() throws Exception {
        initWrappers();
        NotificationState state = NotificationState.load(context);
        // Holding the backend's monitor here lets alpha's registration reach the backend while the
        // switch to beta happens.
        synchronized (backend) {
            // The backend holds alpha's registration while the user switches to beta
            NotificationWrapper.EnablePush("alpha");
            // Waits for a token, then 300 ms more so that alpha's registration is already in
            // flight before beta is enabled.
            for (int i = 0; i < 100 && state.getGcmToken() == null; i++) Thread.sleep(20);
            Thread.sleep(300);
            NotificationWrapper.EnablePush("beta");
        }
        // Bodies arrive in order, alpha then beta, so the switch neither drops nor merges either
        // registration.
        assertEquals("alpha", registration(1).getString("user_id"));
        assertEquals("beta", registration(2).getString("user_id"));
    }

    @Test
    public void failedRegistrationIsNotKept() throws Exception {
        initWrappers();
        backend.stop();
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // registration fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(BackendServer.PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
        }
        NotificationWrapper.EnablePush("u1");
        NotificationState state = NotificationState.load(context);
        for (int i = 0; i < 100 && state.getGcmToken() == null; i++) Thread.sleep(20);
        Thread.sleep(300);
        // After the failed post the state must not be marked as registered.
        assertTrue(!state.isRegisteredOnTfg());

        backend = BackendServer.start();
        // With a live backend again, a renewal request registers the user kept from EnablePush.
        GcmController.getInstance(context).requestRegistration();
        assertEquals("u1", registration(1).getString("user_id"));
    }
}
