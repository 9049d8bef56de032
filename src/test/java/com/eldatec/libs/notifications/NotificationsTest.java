/*
 * Tests the notification library end to end under Robolectric. Scheduling through
 * NotificationWrapper sets alarms in AlarmManager. fire replays an alarm the way the OS would and
 * runs the display work, and posted reads what reached the system notification manager. Analytics
 * events posted to BackendServer show what the library reported. Remote config JSON set through
 * RemoteConfigWrapper can turn notifications off or add retention alarms. Schedules are also kept
 * in NotificationState preferences, which lets reschedulesAfterReboot restore the alarms once the
 * in-memory state is dropped.
 */
package com.eldatec.libs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.eldatec.libs.notifications.unity.NotificationWrapper;
import com.eldatec.libs.notifications.unity.R;
import com.eldatec.libs.remoteconfig.unity.RemoteConfigWrapper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends NotificationTestSupport {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(AlarmManager.class));
    }

    /** Fires the alarm as the OS does and hands its display work on; returns the display intent. */
    private Intent fire(ScheduledAlarm alarm) {
        // The saved intent is read before firing so its tag can be passed to the display work
        // afterwards.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        alarms().fireAlarm(alarm);
        // Lets the receiver run the alarm's broadcast. Its enqueued work is not run by a scheduler
        // here, so runDisplayWork runs it.
        idle();
        runDisplayWork(intent);
        return intent;
    }

    private List<String> eventNames(int count) throws Exception {
        List<String> events = backend.received("/analytics/events", count);
        List<String> names = new java.util.ArrayList<>();
        for (String event : events) {
            String name = new JSONObject(event).getString("name");
            // Only events whose names start with Notification are kept, so other analytics events
            // among the count don't affect the comparison.
            if (name.startsWith("Notification")) names.add(name);
        }
        return names;
    }

    @Test
    public void localNotificationJob() throws Exception {
        initWrappers();
        long before = System.currentTimeMillis();
        NotificationWrapper.DisplayLater("daily", "Hello", "Come back", 60);

        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The alarm is due 60 s after the call. For example, a call between t and t+5 ms must
        // trigger between t+60000 and t+60005.
        assertTrue(alarm.triggerAtTime >= before + 60_000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60_000);
        fire(alarm);

        Notification notification = posted().get(0);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        // No icon was given, so the library's own small icon is used.
        assertEquals(R.drawable.ic_info_outline_white_18dp, notification.getSmallIcon().getResId());
        assertEquals(List.of("NotificationPermissionYes", "NotificationDisplayed"), eventNames(2));
    }

    @Test
    public void notifyRefusals() {
        initWrappers();
        NotificationManager manager = NotificationWrapper.instance;
        // None of these schedules an alarm: a null info, one without a code, one without text, and
        // custom notifications given an empty string or 0.
        manager.notify(null);
        manager.notify(new NotificationInfo().withTitle("t").withText("x").withDelayInSeconds(5));
        manager.notify(new NotificationInfo().withCode("c").withTitle("t").withDelayInSeconds(5));
        manager.notify(new NotificationInfo().withCode("c").withCustomNotification(new CustomNotification("", 1)).withDelayInSeconds(5));
        manager.notify(new NotificationInfo().withCode("c").withCustomNotification(new CustomNotification("p", 0)).withDelayInSeconds(5));
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // A config with enabled set to false blocks even a complete request.
        RemoteConfigWrapper.SetData("{\"TFGNotifications\":{\"enabled\":false}}");
        NotificationWrapper.DisplayLater("c", "t", "x", 5);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void customLayoutAndPictures() {
        initWrappers();
        NotificationWrapper.DisplayLaterWithCustomNotification("{\"tag\":\"event\",\"delayInSeconds\":10,"
                + "\"title\":\"Raid\",\"titleColor\":\"#FF0000\",\"description\":\"Boss is up\",\"descriptionColor\":\"#00FF00\","
                + "\"notificationIcon\":\"ic_info_outline_white_18dp\",\"backgroundImage\":\"\",\"backgroundIcon\":\"\"}");
        fire(alarms().peekNextScheduledAlarm());

        Notification custom = posted().get(0);
        // The RemoteViews are inflated into real views so the text and colors can be read. For
        // example, #FF0000 becomes 0xFFFF0000, opaque red.
        View view = custom.contentView.apply(context, new FrameLayout(context));
        TextView title = view.findViewById(R.id.notification_title);
        assertEquals("Raid", title.getText().toString());
        assertEquals(0xFFFF0000, title.getCurrentTextColor());
        assertEquals(0xFF00FF00, ((TextView) view.findViewById(R.id.notification_description)).getCurrentTextColor());

        // Image fields left out keep the layout's defaults
        NotificationWrapper.DisplayLaterWithCustomNotification("{\"tag\":\"event\",\"delayInSeconds\":10,"
                + "\"title\":\"Raid\",\"titleColor\":\"#FF0000\",\"description\":\"Boss\",\"descriptionColor\":\"#00FF00\"}");
        fire(alarms().peekNextScheduledAlarm());
        assertEquals(2, posted().size());

        NotificationWrapper.DisplayLaterWithLocalPicture("pic", "t", "x", 10, "missing_picture", "pt", "px");
        // A drawable name that doesn't resolve still posts a notification, but without a big
        // picture.
        fire(alarms().peekNextScheduledAlarm());
        NotificationWrapper.DisplayLaterWithLocalPicture("pic", "t", "x", 10, "ic_info_outline_white_18dp", "pt", "px");
        fire(alarms().peekNextScheduledAlarm());

        List<Notification> all = posted();
        assertEquals(4, all.size());
        assertNull(all.get(2).extras.get(Notification.EXTRA_PICTURE));
        assertNotNull(all.get(3).extras.get(Notification.EXTRA_PICTURE));
        // A found picture is shown in the big picture style, with pt as its big title.
        assertEquals("pt", all.get(3).extras.getString(Notification.EXTRA_TITLE_BIG));
    }

    @Test
    public void javaSerializedInfoTakesNewDelays() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new NotificationInfo().withCode("daily").withDelayInSeconds(60));
        }
        // Read back through Java serialization, the info has no timestamp. Setting a delay on the
        // copy gives it one.
        NotificationInfo copy = (NotificationInfo) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertFalse(copy.isTimestamped());
        assertTrue(copy.withDelayInSeconds(30).isTimestamped());
    }

    @Test
    public void tapAndSwipe() throws Exception {
        initWrappers();
        NotificationWrapper.DisplayLater("daily", "Hello", "Come back", 1);
        fire(alarms().peekNextScheduledAlarm());
        Notification notification = posted().get(0);

        // Tapping sends contentIntent, which starts NotificationActivity with the info in its
        // extras.
        notification.contentIntent.send();
        idle();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(NotificationInfo.fromIntent(started, context));

        // NotificationActivity opens the app's launch activity with the notification
        ComponentName launcher = new ComponentName(context, "com.eldatec.libs.Game");
        // A MAIN and LAUNCHER activity is registered so NotificationActivity has a launch activity
        // to open.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, main);
        NotificationActivity tap = Robolectric.buildActivity(NotificationActivity.class, started).setup().get();
        Intent launched = shadowOf(tap).getNextStartedActivity();
        assertEquals(launcher, launched.getComponent());
        assertEquals("daily", NotificationInfo.fromIntent(launched, context).getCode());
        // After passing the notification on, the activity finishes itself.
        assertTrue(tap.isFinishing());

        // Swiping the notification away sends deleteIntent, which is reported as
        // NotificationDismissed.
        notification.deleteIntent.send();
        idle();
        assertEquals(List.of("NotificationPermissionYes", "NotificationDisplayed", "NotificationOpened", "NotificationDismissed"), eventNames(4));
        // The third event is NotificationOpened, and its params carry the notification's code.
        JSONObject opened = new JSONObject(backend.received("/analytics/events", 4).get(2));
        assertEquals("daily", opened.getJSONObject("params").getString("code"));
    }

    @Test
    public void retentionFromConfigAndClear() {
        initWrappers();
        RemoteConfigWrapper.SetData("{\"TFGNotifications\":{\"retentionTitle\":\"Miss you\",\"retentionDays\":[1,3],"
                + "\"retentionMessages\":[\"Come back\"]}}");
        // Two retention days give two alarms, and two schedules are stored in preferences.
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertEquals(2, NotificationState.load(context).getSchedules().size());

        NotificationWrapper.DisplayLater("daily", "Hello", "Come back", 60);
        RemoteConfigWrapper.SetData("{\"TFGNotifications\":{\"enabled\":false}}");
        // Disabling through config cuts the three alarms (two retention plus daily) down to one.
        assertEquals(1, alarms().getScheduledAlarms().size());

        NotificationWrapper.Clear();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // Clear removes the alarms and the stored schedules alike.
        assertTrue(NotificationState.load(context).getSchedules().isEmpty());
    }

    @Test
    public void reschedulesAfterReboot() throws Exception {
        initWrappers();
        RemoteConfigWrapper.SetData("{\"TFGNotifications\":{\"retentionTitle\":\"Miss you\",\"retentionDays\":[2,5,9],"
                + "\"retentionMessages\":[\"Come back\"]}}");
        NotificationWrapper.DisplayLater("harvest", "Hello", "Come back", 3600);
        List<Long> armed = triggerTimes();
        // Three retention days plus harvest make four alarms.
        assertEquals(4, armed.size());

        // A reboot drops every alarm, and a new process gets its state back from preferences
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        // The alarms are cancelled one by one to act as the alarm loss a reboot causes.
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        restartProcess();
        // Sent only to this package; the boot receiver reads the stored schedules and sets the
        // alarms again with their earlier trigger times.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        idle();

        assertEquals(armed, triggerTimes());
        assertEquals(4, NotificationState.load(context).getSchedules().size());
        // At 3600 s, harvest falls before the first retention day, so its alarm is the next one
        // due.
        Intent display = fire(alarms().peekNextScheduledAlarm());
        assertEquals("harvest", NotificationInfo.fromIntent(display, context).getCode());
        assertEquals("Hello", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    private List<Long> triggerTimes() {
        List<Long> times = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            times.add(alarm.triggerAtTime);
        }
        // Sorted so the comparison doesn't depend on the order in which Robolectric lists the
        // alarms.
        Collections.sort(times);
        return times;
    }
}
