/*
 * Drives NotificationsJobService through the job scheduler under Robolectric, with the game
 * activity launched and the service enabled before each test. Commands become jobs through the
 * facade or Util.scheduleJob and are processed with runJobs(true), which leaves the notification
 * timers pending so a test can inspect, replace or fire them. The tests cover deactivation, which
 * timers may post, boot and shutdown handling, and how scheduleJob turns an intent into a job.
 */
package com.galvenor.notifications.service;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;

import com.galvenor.notifications.Jobs.Util;
import com.galvenor.notifications.NotificationsServiceWrapper;
import com.galvenor.notifications.common.CustomNotification;
import com.galvenor.notifications.common.CustomNotificationFactory;
import com.galvenor.notifications.common.NotificationsPriority;
import com.galvenor.notifications.common.receivers.BootReceiver;
import com.galvenor.notifications.example.HostActivity;
import com.galvenor.notifications.storage.NotificationsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.galvenor.notifications.example.JobSchedulerRunner.SHOW_NOW_DELAYED;
import static com.galvenor.notifications.example.JobSchedulerRunner.pendingJob;
import static com.galvenor.notifications.example.JobSchedulerRunner.runJobs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationsJobServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = app.getSystemService(JobScheduler.class);

    @Before
    public void startGame() {
        NotificationsServiceWrapper.init(HostActivity.launch());
        NotificationsServiceWrapper.setNotificationsServicesActive(true);
    }

    /**
     * Adds an active notification with a 60000 ms delay and no repeats, then runs the add command,
     * which leaves its timer job pending.
     */
    private void addScheduled(String name) {
        NotificationsServiceWrapper.addNotification(name, "Title", "Text", "", true, 60000, 0, 0, 0, null, null, (String) null, 0);
        runJobs(true);
    }

    /**
     * Reads the notification back from storage through a new manager that is disposed right away,
     * so the result reflects what the jobs persisted.
     */
    private CustomNotification stored(String name) {
        NotificationsManager manager = new NotificationsManager(app);
        CustomNotification notification = manager.getNotification(name);
        manager.dispose();
        return notification;
    }

    /**
     * Finds the job just created as the highest pending id, which relies on scheduleJob assigning
     * an id above every pending one.
     */
    private JobInfo scheduleJob(Intent intent) {
        Util.scheduleJob(app, intent);
        JobInfo newest = null;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (newest == null || job.getId() > newest.getId()) {
                newest = job;
            }
        }
        return newest;
    }

    @Test
    public void aDeactivatedNotificationIsStoredInactiveAndItsTimerCancelled() {
        addScheduled("deactivated");
        scheduleJob(CustomNotificationFactory.createIntentForNotification(new CustomNotification("deactivated"), new Intent("com.galvenor.notifications.DEACTIVATE_NOTIFICATION_ACTION")));

        // Running the deactivate command cancels the timer that the add command left and stores
        // the notification as inactive.
        runJobs(true);
        assertNull(pendingJob(SHOW_NOW_DELAYED));
        assertFalse(stored("deactivated").isActive());
    }

    @Test
    public void aFiredTimerShowsOnlyAnActiveStoredNotificationWithItsId() {
        addScheduled("timer");
        JobInfo timer = pendingJob(SHOW_NOW_DELAYED);
        // The timer is replaced by an identical job whose ID extra is one higher; that job must
        // post nothing, and the notification stays active.
        scheduler.cancel(timer.getId());

        PersistableBundle otherId = new PersistableBundle(timer.getExtras());
        otherId.putInt("ID", timer.getExtras().getInt("ID") + 1);
        scheduler.schedule(new JobInfo.Builder(timer.getId(), timer.getService()).setOverrideDeadline(0).setExtras(otherId).build());
        assertTrue(runJobs().isEmpty());
        assertTrue(stored("timer").isActive());

        // With the service disabled, the original timer posts nothing either; runJobs() first runs
        // the command jobs that the disabling scheduled.
        NotificationsServiceWrapper.setNotificationsServicesActive(false);
        runJobs();
        scheduler.schedule(timer);
        assertTrue(runJobs().isEmpty());

        NotificationsServiceWrapper.setNotificationsServicesActive(true);
        runJobs(true);
        // Scheduling the saved JobInfo again replaces any pending job with the same id.
        scheduler.schedule(timer);
        assertEquals("timer", runJobs().get(0).getTag());

        // With no repeats, the first showing deactivated the notification, so a second firing
        // posts nothing and the counter stays at 1.
        scheduler.schedule(timer);
        assertTrue(runJobs().isEmpty());
        assertEquals(1, stored("timer").getShowedCounter());
    }

    @Test
    public void bootAndShutdownAreRecordedAndABootReschedulesWhatWasStored() {
        addScheduled("stored");
        // Clears every job so that afterwards only what the boot receiver schedules is pending.
        scheduler.cancelAll();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

        // Shutdown only sets the ShutDownReceived preference and schedules nothing.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue(preferences.getBoolean("ShutDownReceived", false));
        assertTrue(scheduler.getAllPendingJobs().isEmpty());

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(preferences.getBoolean("BootCompleted", false));
        assertTrue(pendingJob("com.galvenor.notifications.START_SERVICE_AFTER_REBOOT_ACTION") != null);

        // The reboot job clears both flags, and the default of true shows each key is stored as
        // false rather than absent; it also re-arms a timer for the stored notification.
        runJobs(true);
        assertFalse(preferences.getBoolean("BootCompleted", true) || preferences.getBoolean("ShutDownReceived", true));
        assertEquals("stored", pendingJob(SHOW_NOW_DELAYED).getExtras().getString("NAME"));
        assertEquals("stored", runJobs().get(0).getTag());
    }

    @Test
    public void scheduleJobCopiesTheIntentWithAnIdAboveEveryPendingOneAndItsDelayRules() {
        // Empties the queue left by startGame so that id 7 is the highest pending one.
        runJobs();
        scheduler.schedule(new JobInfo.Builder(7, new ComponentName(app, NotificationsJobService.class)).setOverrideDeadline(0).build());
        Intent command = new Intent("com.galvenor.notifications.ADD_NOTIFICATION_ACTION")
                .putExtra("NAME", "copied").putExtra("TITLE", "T").putExtra("MESSAGE", "M").putExtra("TIME", 3000L).putExtra("PRIORITY", "URGENT")
                .putExtra("EXACT_TIME", true).putExtra("REPEAT", 2).putExtra("VIBRATION_PATTERN", new long[]{0, 200, 100});

        // The new job takes id 8, one above the pending 7. A command gets a 1000 ms minimum
        // latency even though its TIME is 3000, and a 1500 ms deadline. It is persisted and
        // carries the action plus each extra.
        JobInfo job = scheduleJob(command);
        assertEquals(8, job.getId());
        assertEquals(new ComponentName(app, NotificationsJobService.class), job.getService());
        assertEquals(1000, job.getMinLatencyMillis());
        assertEquals(1500, job.getMaxExecutionDelayMillis());
        assertTrue(job.isPersisted());
        assertEquals("com.galvenor.notifications.ADD_NOTIFICATION_ACTION", job.getExtras().getString("action"));
        assertTrue(job.getExtras().getBoolean("EXACT_TIME"));
        assertEquals(2, job.getExtras().getInt("REPEAT"));

        // A timer's latency follows its TIME, so 1001 stays 1001 while 0 is raised to 1000; the
        // deadline stays 1500.
        job = scheduleJob(new Intent(SHOW_NOW_DELAYED).putExtra("TIME", 1001L));
        assertEquals(9, job.getId());
        assertEquals(1001, job.getMinLatencyMillis());
        assertEquals(1500, job.getMaxExecutionDelayMillis());
        assertEquals(1000, scheduleJob(new Intent(SHOW_NOW_DELAYED).putExtra("TIME", 0L)).getMinLatencyMillis());
        // An intent with no action or extras yields a job with empty extras.
        assertEquals(0, scheduleJob(new Intent()).getExtras().size());

        scheduler.cancelAll();
        // Running the copied command stores the vibration pattern and repeat count intact, while
        // the string PRIORITY "URGENT" ends up as DEFAULT.
        scheduleJob(command);
        runJobs(true);
        assertArrayEquals(new long[]{0, 200, 100}, stored("copied").getVibrationPattern());
        assertEquals(2, stored("copied").getRepeats());
        assertEquals(NotificationsPriority.DEFAULT, stored("copied").getPriority());
    }
}
