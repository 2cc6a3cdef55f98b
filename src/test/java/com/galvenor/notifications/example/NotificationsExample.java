/*
 * Runs the library end to end under Robolectric as one printed walkthrough. Two notifications are
 * added through the facade, with the second made to depend on the first, and every scheduled job
 * is then run. The facade's debug listings are printed, and then the first posted notification's
 * content intent is sent to reopen the activity. The walkthrough ends by printing what
 * getNotificationNameArgument returns after the reopening.
 */
package com.galvenor.notifications.example;

import android.app.PendingIntent;
import android.service.notification.StatusBarNotification;

import com.galvenor.notifications.NotificationsServiceWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library from its real start: the game's activity drives the facade, the job scheduler's
 * stand-in runs the jobs, and a posted notification opens the app again.
 * Run it with: mvn -B test -Dtest=NotificationsExample
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsExample {

    @Test
    public void run() throws PendingIntent.CanceledException {
        // Titles, delay and dependency wait can be overridden with system properties such as
        // -Dexample.delay=5000; by default the delay is 60000 ms and the wait 30000 ms.
        String firstTitle = System.getProperty("example.firstTitle", "Your energy is full");
        String secondTitle = System.getProperty("example.secondTitle", "Come back to play");
        long delay = Long.getLong("example.delay", 60000);
        int wait = Integer.getInteger("example.wait", 30000);

        HostActivity game = HostActivity.launch();
        NotificationsServiceWrapper.init(game);
        NotificationsServiceWrapper.setNotificationsServicesActive(true);
        // The first call passes its vibration pattern as a string and the second as a null long
        // array, with the cast choosing that overload.
        NotificationsServiceWrapper.addNotification("energy", firstTitle, "Tap to play", "Energy", true, delay, 1, 0, 0, null, null, "0#200#100", 0xFF2196F3);
        NotificationsServiceWrapper.addNotification("comeback", secondTitle, "Your friends miss you", "Come back", true, delay, 0, 0, 0, null, null, (long[]) null, 0xFF4CAF50);
        NotificationsServiceWrapper.addNotificationDependency("comeback", "energy", wait);

        // Runs every job, timers included, and returns the notifications posted in the order they
        // appeared.
        List<StatusBarNotification> posted = JobSchedulerRunner.runJobs();

        System.out.println("getNotificationsList:\n" + NotificationsServiceWrapper.getNotificationsList());
        System.out.println("getNotificationsDebugInfo:\n" + NotificationsServiceWrapper.getNotificationsDebugInfo());
        System.out.println("getDependenciesDebugInfo:\n" + NotificationsServiceWrapper.getDependenciesDebugInfo());
        System.out.println("getNotificationsScheduled:\n" + NotificationsServiceWrapper.getNotificationsScheduled());

        // The player taps the first notification: the app opens with the intent it started.
        posted.get(0).getNotification().contentIntent.send();
        // posted.get(0) throws if the run posted nothing; the next started activity is the intent
        // that the content intent launched.
        HostActivity reopened = HostActivity.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        NotificationsServiceWrapper.init(reopened);
        System.out.println("getNotificationNameArgument: " + NotificationsServiceWrapper.getNotificationNameArgument());
    }
}
