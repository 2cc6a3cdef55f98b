/*
 * Drives the public static API against a Robolectric host activity and checks the effects in three
 * places. Those places are the JobScheduler's pending jobs, the status-bar notifications that
 * runJobs returns as posted, and the rows read back through a fresh NotificationsManager. Every
 * test begins with startGame, which calls init and switches the service on; their configure and
 * activate jobs stay pending until the test runs them. Commands take effect only when their jobs
 * run, so assertions about storage or posted notifications always follow a runJobs call.
 */
package com.galvenor.notifications;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.service.notification.StatusBarNotification;

import com.galvenor.notifications.common.CustomNotification;
import com.galvenor.notifications.example.HostActivity;
import com.galvenor.notifications.example.JobSchedulerRunner;
import com.galvenor.notifications.service.NotificationsJobService;
import com.galvenor.notifications.storage.NotificationsManager;
import com.galvenor.notifications.wrapper.InitializedNotificationsServiceWrapper;
import com.galvenor.notifications.wrapper.NotInitializedNotificationsServiceWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static com.galvenor.notifications.example.JobSchedulerRunner.pendingJob;
import static com.galvenor.notifications.example.JobSchedulerRunner.runJobs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsServiceWrapperTest {
    /**
     * The launched host activity; the tap test reopens the app and then calls init with this
     * activity again.
     */
    private HostActivity game;

    @Before
    public void startGame() {
        game = HostActivity.launch();
        // Calling init with only the activity leaves both alarm flags false, as the first test
        // checks.
        NotificationsServiceWrapper.init(game);
        NotificationsServiceWrapper.setNotificationsServicesActive(true);
    }

    /**
     * Uses a fixed message, ticker, priority 0, repeatTime 5000 and a green color; the (String)
     * null cast selects the overload that takes the vibration pattern as text.
     */
    private static void add(String name, String title, long timeToShow, int repeats, boolean exactTime) {
        NotificationsServiceWrapper.addNotification(name, title, "Message of " + name, "Ticker", exactTime, timeToShow, 0, repeats, 5000, null, null, (String) null, 0xFF00FF00);
    }

    /**
     * Uses a fresh manager for each read, so every check sees what the service wrote; returns null
     * when no row has the name.
     */
    private CustomNotification stored(String name) {
        NotificationsManager manager = new NotificationsManager(game);
        CustomNotification notification = manager.getNotification(name);
        manager.dispose();
        return notification;
    }

    @Test
    public void initInstallsTheWrapperAndSendsBothAlarmFlags() {
        // Reads the entry point's private static field to see which implementation init installed.
        assertTrue(ReflectionHelpers.getStaticField(NotificationsServiceWrapper.class, "wrapper") instanceof InitializedNotificationsServiceWrapper);
        JobInfo configure = pendingJob("com.galvenor.notifications.CONFIGURE_SERVICE_ACTION");
        assertFalse(configure.getExtras().getBoolean("WAKEUP"));
        assertFalse(configure.getExtras().getBoolean("REAL_TIME"));

        // Clears the jobs left by startGame, so the configure job found next is the one from the
        // second init.
        runJobs();
        NotificationsServiceWrapper.init(game, true, true);
        configure = pendingJob("com.galvenor.notifications.CONFIGURE_SERVICE_ACTION");
        assertTrue(configure.getExtras().getBoolean("WAKEUP"));
        assertTrue(configure.getExtras().getBoolean("REAL_TIME"));
    }

    @Test
    public void callsBeforeInitAnswerEmptyAndDoNothing() {
        runJobs();
        // Puts the uninitialized wrapper back by reflection, as if init had never run; runJobs
        // above emptied the scheduler, so the emptiness check below only sees what these calls
        // scheduled.
        ReflectionHelpers.setStaticField(NotificationsServiceWrapper.class, "wrapper", new NotInitializedNotificationsServiceWrapper());
        NotificationsServiceWrapper.setNotificationsServicesActive(false);
        add("early", "Title", 0, 0, true);
        NotificationsServiceWrapper.updateNotification("early", "T", "M", "", true, 0, 0, 0, 0, null, null, "1#2", 0);
        NotificationsServiceWrapper.addNotificationDependency("early", "other", 10);
        NotificationsServiceWrapper.removeNotificationDependency("early", "other");
        NotificationsServiceWrapper.removeNotification("early");

        assertFalse(NotificationsServiceWrapper.isNotificationsServiceActive());
        assertEquals("", NotificationsServiceWrapper.getNotificationsList() + NotificationsServiceWrapper.getNotificationNameArgument()
                + NotificationsServiceWrapper.getNotificationsDebugInfo() + NotificationsServiceWrapper.getDependenciesDebugInfo()
                + NotificationsServiceWrapper.getNotificationsScheduled());
        // None of the calls scheduled a job, and nothing was stored under "early".
        assertTrue(RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        assertNull(stored("early"));
    }

    @Test
    public void switchingOffStoresTheFlagAndCancelsWhatIsScheduled() {
        runJobs();
        assertTrue(NotificationsServiceWrapper.isNotificationsServiceActive());

        add("later", "Title", 60000, 0, true);
        // Leaves the 60-second delayed show pending, so the row is still marked scheduled.
        runJobs(true);
        assertTrue(stored("later").isScheduled());
        // Switching off has to clear the scheduled flag and cancel the pending delayed show.
        NotificationsServiceWrapper.setNotificationsServicesActive(false);

        runJobs(true);
        assertFalse(NotificationsServiceWrapper.isNotificationsServiceActive());
        assertFalse(stored("later").isScheduled());
        assertNull(pendingJob(JobSchedulerRunner.SHOW_NOW_DELAYED));
    }

    @Test
    public void addedNotificationsAreStoredScheduledAndPosted() {
        // Two exact-time notifications: energy is delayed 30000 ms, and chest is due at once with
        // an empty icon name.
        NotificationsServiceWrapper.addNotification("energy", "Energy full", "Play now", "Energy", true, 30000, 1, 0, 0, null, null, "0#200#100", 0xFF2196F3);
        NotificationsServiceWrapper.addNotification("chest", "Chest ready", "Open it", "Chest", true, 0, 0, 0, 0, "", null, new long[]{5, 10}, 0);
        runJobs(true);
        // Allows 1000 ms of tolerance for the time that passed since the add.
        assertEquals(30000, pendingJob(JobSchedulerRunner.SHOW_NOW_DELAYED).getMinLatencyMillis(), 1000);

        // Only energy is posted: chest, with its empty icon name, is not shown, although its row
        // and vibration pattern are stored.
        List<StatusBarNotification> posted = runJobs();
        assertEquals(1, posted.size());
        StatusBarNotification energy = posted.get(0);
        Notification notification = energy.getNotification();
        assertEquals("energy", energy.getTag());
        assertEquals(stored("energy").getId(), energy.getId());
        assertEquals("Energy full", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Play now", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Energy", notification.tickerText.toString());
        // A null icon name falls back to the app's ic_launcher_round drawable.
        assertEquals(game.getResources().getIdentifier("ic_launcher_round", "drawable", game.getPackageName()), notification.getSmallIcon().getResId());
        assertEquals(0xFF2196F3, notification.color);
        assertEquals(21, notification.defaults);
        assertArrayEquals(new long[]{0, 200, 100}, stored("energy").getVibrationPattern());
        assertArrayEquals(new long[]{5, 10}, stored("chest").getVibrationPattern());
        // The priority argument 1 is stored as HIGH.
        assertEquals("HIGH", stored("energy").getPriorityString());
        // With repeats 0, a single showing makes the row inactive.
        assertFalse(stored("energy").isActive());
    }

    @Test
    public void aNotificationWithoutTitleIsRefused() throws Exception {
        runJobs();
        add("untitled", "", 0, 0, true);
        JobInfo addJob = pendingJob("com.galvenor.notifications.ADD_NOTIFICATION_ACTION");
        // Cancelled and then handed to the service by hand, so the empty-title add is processed
        // inside the test; nothing is posted and nothing is stored.
        RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).cancel(addJob.getId());

        NotificationsJobService service = Robolectric.setupService(NotificationsJobService.class);
        service.onStartJob(JobSchedulerRunner.parametersOf(addJob));
        assertEquals(0, shadowOf(game.getSystemService(android.app.NotificationManager.class)).size());
        assertNull(stored("untitled"));

        NotificationsManager manager = new NotificationsManager(game);
        // Written straight into storage, without going through the service; afterwards the first
        // notification posted is still "after".
        manager.addNotification(new CustomNotification("stored without text", "Title", "", "", true, 0, 0, 0, 0, null, null, null, 0));
        manager.dispose();
        add("after", "Title", 0, 0, true);
        assertEquals("after", runJobs().get(0).getTag());
    }

    @Test
    public void anUpdateKeepsTheIdAndReplacesTheSettings() {
        add("daily", "Old title", 0, 0, true);
        StatusBarNotification first = runJobs().get(0);

        // Sent after daily was shown once; the 20000 ms delay keeps the row scheduled until the
        // delayed job runs.
        NotificationsServiceWrapper.updateNotification("daily", "New title", "New text", "", true, 20000, 0, 0, 0, null, null, "7#8", 0);
        runJobs(true);
        assertTrue(stored("daily").isScheduled());
        assertArrayEquals(new long[]{7, 8}, stored("daily").getVibrationPattern());
        StatusBarNotification second = runJobs().get(0);
        // The updated notification replaces the first under the same id.
        assertEquals(first.getId(), second.getId());
        assertEquals("New title", second.getNotification().extras.getString(Notification.EXTRA_TITLE));

        // A time of 0 shows the update at once, and the stored id still does not change.
        NotificationsServiceWrapper.updateNotification("daily", "Third", "Text", "", true, 0, 0, 0, 0, null, null, new long[]{9}, 0);
        assertEquals("Third", runJobs().get(0).getNotification().extras.getString(Notification.EXTRA_TITLE));
        assertArrayEquals(new long[]{9}, stored("daily").getVibrationPattern());
        assertEquals(first.getId(), stored("daily").getId());
    }

    @Test
    public void aRemovedNotificationIsNeverShown() {
        add("gone", "Title", 60000, 0, true);
        // Removed before its 60-second timer runs; the row stays stored, but inactive and
        // unscheduled, and nothing is posted.
        NotificationsServiceWrapper.removeNotification("gone");

        assertTrue(runJobs().isEmpty());
        assertFalse(stored("gone").isActive());
        assertFalse(stored("gone").isScheduled());
    }

    @Test
    public void aDependentIsShownAfterTheOneItDependsOn() {
        // Dependencies can be added before either notification exists.
        NotificationsServiceWrapper.addNotificationDependency("second", "first", 45000);
        NotificationsServiceWrapper.addNotificationDependency("freed", "never", 0);
        add("second", "Second", 0, 0, true);
        add("freed", "Freed", 0, 0, true);
        // second waits for first, and freed waits for never, which is never added, so nothing is
        // posted.
        assertTrue(runJobs(true).isEmpty());

        add("first", "First", 0, 0, true);
        assertEquals("first", runJobs(true).get(0).getTag());
        // second is delayed by the dependency's 45000 ms after first is shown.
        assertEquals(45000, pendingJob(JobSchedulerRunner.SHOW_NOW_DELAYED).getMinLatencyMillis(), 1000);
        assertEquals("second", runJobs().get(0).getTag());

        // Removing the dependency releases freed on the next run.
        NotificationsServiceWrapper.removeNotificationDependency("freed", "never");
        assertEquals("freed", runJobs().get(0).getTag());
    }

    @Test
    public void aRepeatingNotificationIsShownAgainUntilItsRepeatsAreUsedUp() {
        // With repeats 1, the first showing lowers repeats to 0 but the row stays active.
        add("repeat", "Again", 0, 1, true);
        assertEquals(1, runJobs().size());
        assertEquals(0, stored("repeat").getRepeats());
        assertTrue(stored("repeat").isActive());

        // Activating again arms the next showing repeatTime, 5000 ms, later; after that showing
        // the row turns inactive.
        NotificationsServiceWrapper.setNotificationsServicesActive(true);
        runJobs(true);
        assertEquals(5000, pendingJob(JobSchedulerRunner.SHOW_NOW_DELAYED).getMinLatencyMillis(), 1000);
        assertEquals(1, runJobs().size());
        assertFalse(stored("repeat").isActive());

        NotificationsServiceWrapper.setNotificationsServicesActive(true);
        // With the repeats used up, a further activation posts nothing.
        assertTrue(runJobs().isEmpty());
    }

    @Test
    public void anInexactNotificationIsShownByTheShowLaterPass() {
        // With exact_time false, the notification goes through the show-later query and is still
        // posted on the next run.
        add("inexact", "Whenever", 0, 0, false);
        assertEquals("inexact", runJobs().get(0).getTag());
    }

    @Test
    public void tappingANotificationTellsItsName() throws Exception {
        add("tapped", "Tap me", 0, 0, true);
        // Sending the content intent starts the host again, and its launch intent carries the name
        // under OnStartActivityNotificationNameArgument.
        runJobs().get(0).getNotification().contentIntent.send();
        HostActivity reopened = HostActivity.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        NotificationsServiceWrapper.init(reopened);
        assertEquals("tapped", NotificationsServiceWrapper.getNotificationNameArgument());

        // The original launch intent has no such extra, so the initialized wrapper returns null.
        NotificationsServiceWrapper.init(game);
        assertNull(NotificationsServiceWrapper.getNotificationNameArgument());
    }

    @Test
    public void informationIsReadFromWhatIsStoredNow() {
        NotificationsServiceWrapper.addNotificationDependency("two", "one", 1000);
        // one waits 60 s, so it is the only scheduled row; two depends on one, so it is not shown
        // yet.
        add("one", "One", 60000, 0, true);
        add("two", "Two", 0, 0, true);
        runJobs(true);

        assertEquals("one\ntwo\n", NotificationsServiceWrapper.getNotificationsList());
        assertTrue(NotificationsServiceWrapper.getNotificationsDebugInfo().contains("name: two, title: Two"));
        assertEquals("two depends on one, time: 1000\n", NotificationsServiceWrapper.getDependenciesDebugInfo());
        assertTrue(NotificationsServiceWrapper.getNotificationsScheduled().startsWith("one, time: "));

        // Once every job has run, nothing is scheduled and the scheduled list is empty.
        runJobs();
        assertEquals("", NotificationsServiceWrapper.getNotificationsScheduled());
    }

    @Test
    public void theVibrationTextIsSplitAtEachHash() {
        runJobs();
        NotificationsServiceWrapper.addNotification("a", "T", "M", "", true, 0, 0, 0, 0, null, null, "0#200#100", 0);
        // The text "0#200#100" reaches the job as a long array under VIBRATION_PATTERN.
        assertArrayEquals(new long[]{0, 200, 100}, pendingJob("com.galvenor.notifications.ADD_NOTIFICATION_ACTION").getExtras().getLongArray("VIBRATION_PATTERN"));
        runJobs();
        // Neither the empty text here nor the null in the next update puts a long array under
        // VIBRATION_PATTERN.
        NotificationsServiceWrapper.addNotification("b", "T", "M", "", true, 0, 0, 0, 0, null, null, "", 0);
        NotificationsServiceWrapper.updateNotification("b", "T", "M", "", true, 0, 0, 0, 0, null, null, (String) null, 0);
        for (JobInfo job : RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs()) {
            assertNull(job.getExtras().getLongArray("VIBRATION_PATTERN"));
        }
        // "100##200" contains an empty piece, so the call itself throws NumberFormatException.
        assertThrows(NumberFormatException.class, () -> NotificationsServiceWrapper.addNotification("c", "T", "M", "", true, 0, 0, 0, 0, null, null, "100##200", 0));
    }
}
