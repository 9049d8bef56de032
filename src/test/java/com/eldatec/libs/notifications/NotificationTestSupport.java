/*
 * Base for notification tests that plays the part of the process and the OS around the library.
 * restartProcess clears the static instances of NotificationManager, NotificationState and
 * GcmController and the wrappers' instances, so the next Init acts like a new process while
 * preferences stay. It runs before each test, ahead of starting BackendServer, which stops after
 * the test. initWrappers starts analytics, remote config and notifications in that order.
 * runDisplayWork does the job scheduler's part.
 */
package com.eldatec.libs.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.eldatec.backend.BackendServer;
import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.notifications.unity.NotificationWrapper;
import com.eldatec.libs.remoteconfig.unity.RemoteConfigWrapper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/** Starts each test as a fresh process would, with the backend stand-in, and plays the OS's part. */
public abstract class NotificationTestSupport {

    protected final Application context = RuntimeEnvironment.getApplication();
    protected BackendServer backend;

    @Before
    public void startProcess() throws Exception {
        restartProcess();
        backend = BackendServer.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Drops what a process keeps in memory; preferences stay. */
    protected static void restartProcess() throws Exception {
        // These three classes hold their singleton in a private static field named instance,
        // reached through reflection.
        for (Class<?> owner : new Class<?>[]{NotificationManager.class, NotificationState.class, GcmController.class}) {
            Field field = owner.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        NotificationWrapper.instance = null;
        RemoteConfigWrapper.instance = null;
    }

    protected void initWrappers() {
        AnalyticsWrapper.Init(context);
        RemoteConfigWrapper.Init(context);
        // Notifications are started last, after analytics and remote config are in place.
        NotificationWrapper.Init(context, "game-app", "sender-1", false);
    }

    /** What the job scheduler does with the work that the receiver enqueues. */
    protected void runDisplayWork(Intent displayIntent) {
        // Only the NotificationInfo.TAG extra is carried from the alarm's intent into the work
        // intent.
        Intent work = new Intent().putExtra(NotificationInfo.TAG, displayIntent.getStringExtra(NotificationInfo.TAG));
        // onHandleWork is called directly on a service built by Robolectric, so the display
        // happens before this method returns.
        Robolectric.setupService(NotificationDisplayService.class).onHandleWork(work);
    }

    protected List<Notification> posted() {
        android.app.NotificationManager system = (android.app.NotificationManager) context.getSystemService(Application.NOTIFICATION_SERVICE);
        // Reads every notification posted to the system notification manager during the test.
        return shadowOf(system).getAllNotifications();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
