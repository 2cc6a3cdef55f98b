/*
 * Exercises NotificationsService, the IntentService path that arms AlarmManager alarms, against
 * Robolectric's alarm and notification shadows. Each test launches the activity and activates a
 * fresh service; add then sends a configure command that sets the wakeup and clock flags before
 * each add command. The tests check the alarm type and timing, that a fired timer posts the
 * notification, and that an alarm's intent passed through NotificationPublisher becomes a job.
 * They also cover how a lost alarm and a removed task are handled, and the time-to-show
 * computation that the job service shares.
 */
package com.galvenor.notifications.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import com.galvenor.notifications.common.CustomNotification;
import com.galvenor.notifications.common.CustomNotificationFactory;
import com.galvenor.notifications.common.intent.ShowNotificationActivedByTimerIntent;
import com.galvenor.notifications.common.receivers.NotificationPublisher;
import com.galvenor.notifications.example.HostActivity;
import com.galvenor.notifications.storage.NotificationsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import static com.galvenor.notifications.example.JobSchedulerRunner.runJobs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private NotificationsService service;

    @Before
    public void startService() {
        HostActivity.launch();
        service = Robolectric.buildIntentService(NotificationsService.class).create().get();
        service.onHandleIntent(new Intent("com.galvenor.notifications.ACTIVATE_SERVICE_ACTION"));
    }

    /**
     * Adds a notification with a 60000 ms delay, priority 1, the given repeats, a 5000 ms interval
     * and a vibration pattern, then returns the alarm next due without removing it.
     */
    private ScheduledAlarm add(String name, boolean wakeup, boolean realTime, int repeats) {
        service.onHandleIntent(new Intent("com.galvenor.notifications.CONFIGURE_SERVICE_ACTION").putExtra("WAKEUP", wakeup).putExtra("REAL_TIME", realTime));
        CustomNotification notification = new CustomNotification(name, "Title " + name, "Text", "", true, 60000, 1, repeats, 5000, null, null, new long[]{0, 300}, 0);
        service.onHandleIntent(CustomNotificationFactory.createIntentForNotification(notification, new Intent("com.galvenor.notifications.ADD_NOTIFICATION_ACTION")));
        return alarms.peekNextScheduledAlarm();
    }

    @Test
    public void commandsArmAlarmsOfTheConfiguredClockAndTheirTimerShowsTheNotification() {
        NotificationsManager manager = new NotificationsManager(app);
        // Written straight to storage, bypassing the service, with the icon name "missing_icon";
        // firing its timer at the end must not throw.
        manager.addNotification(new CustomNotification("stored without icon", "Title", "Text", "", true, 0, 0, 0, 0, "missing_icon", null, null, 0));
        // WAKEUP without REAL_TIME gives RTC_WAKEUP, triggering 60000 ms from now and repeating
        // every 5000 ms.
        ScheduledAlarm alarm = add("repeating", true, false, 1);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(5000, alarm.getIntervalMs());
        assertEquals(System.currentTimeMillis() + 60000, alarm.getTriggerAtMs(), 1000);
        // Removes this alarm so the next peek returns the one added next; real time without wakeup
        // gives ELAPSED_REALTIME.
        alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, add("once", false, true, 0).getType());

        // Copies the extras the alarm carries into a timer intent, as a firing alarm would deliver
        // them, and hands that intent to the service directly.
        Intent fired = new ShowNotificationActivedByTimerIntent(app);
        CustomNotificationFactory.copyIntentExtras(shadowOf(alarm.operation).getSavedIntent(), fired);
        service.onHandleIntent(fired);
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("repeating", manager.getNotification("repeating").getId());
        assertEquals("Title repeating", posted.extras.getString(Notification.EXTRA_TITLE));
        assertArrayEquals(new long[]{0, 300}, posted.vibrate);

        // The first firing spent the single repeat and this second firing deactivates the
        // notification.
        service.onHandleIntent(fired);
        service.onHandleIntent(CustomNotificationFactory.createIntentForNotification(manager.getNotification("stored without icon"), new ShowNotificationActivedByTimerIntent(app)));
        assertFalse(manager.getNotification("repeating").isActive());
        manager.dispose();
    }

    @Test
    public void anAlarmReachesTheJobServiceThroughThePublisher() {
        // Neither wakeup nor real time gives plain RTC.
        ScheduledAlarm alarm = add("published", false, false, 0);
        assertEquals(AlarmManager.RTC, alarm.getType());

        // The publisher turns the alarm's intent into a job whose latency is the remaining delay,
        // about 60000 ms, and running that job posts the notification.
        new NotificationPublisher().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        assertEquals(60000, app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getMinLatencyMillis(), 1000);
        assertEquals("published", runJobs().get(0).getTag());
    }

    @Test
    public void aLostAlarmIsArmedAgainAndARemovedTaskSetsTheRestartAlarm() throws Exception {
        // Cancels both the alarm and its PendingIntent, so the notification is stored but no alarm
        // remains.
        PendingIntent lost = add("lost", false, false, 0).operation;
        app.getSystemService(AlarmManager.class).cancel(lost);
        lost.cancel();

        // Creating and destroying another instance arms the lost alarm again, leaving one alarm in
        // total; its worker thread, read from the mServiceLooper field, must stop within 5000 ms.
        Looper worker = ReflectionHelpers.getField(Robolectric.buildIntentService(NotificationsService.class).create().destroy().get(), "mServiceLooper");
        assertEquals(1, alarms.getScheduledAlarms().size());
        worker.getThread().join(5000);
        assertFalse(worker.getThread().isAlive());
        // Removes the re-armed alarm so the next one taken is the restart alarm.
        alarms.getNextScheduledAlarm();

        // Removing the task arms an ELAPSED_REALTIME alarm that carries the restart action; the
        // job service instead schedules a job with that action.
        service.onTaskRemoved(null);
        ScheduledAlarm restart = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, restart.getType());
        assertEquals("com.galvenor.notifications.START_SERVICE_AFTER_REBOOT_ACTION", shadowOf(restart.operation).getSavedIntent().getAction());

        Robolectric.setupService(NotificationsJobService.class).onTaskRemoved(null);
        assertEquals("com.galvenor.notifications.START_SERVICE_AFTER_REBOOT_ACTION",
                app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getExtras().getString("action"));
    }

    @Test
    public void theTimeToShowIsTheRemainingDelayButNeverLessThanTheExtraTime() {
        // Example: a time of 60000 with a timestamp 10000 ms ago leaves about 50000 ms, while an
        // extra time of 90000 exceeds that and is returned exactly; both services give the same
        // results.
        CustomNotification notification = new CustomNotification("timed");
        notification.setTime(60000);
        notification.setTimestamp(System.currentTimeMillis() - 10000);
        NotificationsJobService jobService = Robolectric.setupService(NotificationsJobService.class);

        assertEquals(50000, service.getTimeToShowNotification(notification, 0), 1000);
        assertEquals(50000, jobService.getTimeToShowNotification(notification, 0), 1000);
        assertEquals(90000, service.getTimeToShowNotification(notification, 90000));
        assertEquals(90000, jobService.getTimeToShowNotification(notification, 90000));
        // A timestamp of 0 puts the due time far in the past, so the result is zero or negative.
        notification.setTimestamp(0);
        assertTrue(service.getTimeToShowNotification(notification, 0) <= 0);
    }
}
