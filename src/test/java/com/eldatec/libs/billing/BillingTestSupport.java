/*
 * Base for billing tests. Before each test it starts a BackendServer and a Robolectric activity,
 * initialises analytics and clears the billing singleton. It also records how many Unity messages
 * already exist, so that later waits only look at new ones. awaitMessage reads UnityPlayer's
 * message list forward from that mark, idling the main looper between polls, so callers must ask
 * for messages in the order they arrive.
 */
package com.eldatec.libs.billing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.eldatec.backend.BackendServer;
import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.billing.unity.BillingWrapper;
import com.eldatec.libs.core.Logger;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.List;

/** A game's activity, the backend stand-in, and Unity's side of the messages. */
public abstract class BillingTestSupport {

    protected Activity activity;
    protected BackendServer backend;
    /**
     * Index of the first Unity message awaitMessage has not yet read. Each message it reads moves
     * the index past it, including messages that don't match.
     */
    private int seen;

    @Before
    public void startGame() throws Exception {
        backend = BackendServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AnalyticsWrapper.Init(activity);
        // Cleared so each test's Init builds a new billing instance instead of reusing the one an
        // earlier test bound.
        BillingWrapper.instance = null;
        seen = UnityPlayer.getMessages().size();
    }

    @After
    public void stopGame() {
        Logger.setEnabled(false);
        backend.stop();
    }

    /** Waits for the next message to Unity that contains the text, and returns it. */
    protected String awaitMessage(String text) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, before failing. Skipped
        // messages are consumed, so a later call can't find them.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> messages = UnityPlayer.getMessages();
            while (seen < messages.size()) {
                String message = messages.get(seen++);
                if (message.contains(text)) return message;
            }
            Thread.sleep(10);
        }
        fail("No message to Unity with " + text);
        return null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
