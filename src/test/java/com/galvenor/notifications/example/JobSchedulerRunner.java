// Stand-in for Android's job scheduler, for the example and the tests only.
package com.galvenor.notifications.example;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.service.notification.StatusBarNotification;

import com.galvenor.notifications.service.NotificationsJobService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TITLE;

/**
 * Stand-in for Android's job scheduler: runs the pending jobs, lowest id first, each in a new
 * NotificationsJobService, and prints each job and every notification it posts.
 */
public class JobSchedulerRunner {
    /**
     * Action of the jobs that fire a notification's timer; nextJob skips these when only commands
     * are to run, so a test can process commands and leave the timers pending.
     */
    public static final String SHOW_NOW_DELAYED = "com.galvenor.notifications.SHOW_NOW_DELAYED_NOTIFICATION_ACTION";

    public static List<StatusBarNotification> runJobs() {
        return runJobs(false);
    }

    /**
     * Runs jobs until none is pending, or with commandsOnly until only the notifications' timers
     * are; returns the notifications posted meanwhile, in order.
     */
    public static List<StatusBarNotification> runJobs(boolean commandsOnly) {
        Context context = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Keyed by object identity rather than equals, so notifications already active before the
        // call are never returned, while an entry holding a different Notification object counts
        // as new.
        Map<Object, Boolean> seen = new IdentityHashMap<>();
        for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
            seen.put(posted.getNotification(), true);
        }
        List<StatusBarNotification> postedNow = new ArrayList<>();

        JobInfo job;
        // Pending jobs are re-read every round, so jobs scheduled by a running job are picked up
        // in this same call; cancelling each job before it runs keeps nextJob from returning it
        // again, which would never end the loop.
        while ((job = nextJob(scheduler, commandsOnly)) != null) {
            // The system drops a job once it runs.
            scheduler.cancel(job.getId());
            System.out.println("job " + job.getId() + ": " + job.getExtras().getString("action")
                    + " " + job.getExtras().getString("NAME") + " after " + job.getMinLatencyMillis() + " ms");

            // Each job gets a freshly created service, destroyed after it, so no state held in a
            // service instance carries over; a RuntimeException is printed instead of thrown so
            // the later jobs still run.
            NotificationsJobService service = Robolectric.setupService(NotificationsJobService.class);
            try {
                service.onStartJob(parametersOf(job));
            } catch (RuntimeException e) {
                System.out.println("  job failed: " + e.getMessage());
            }
            service.onDestroy();

            for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
                if (seen.put(posted.getNotification(), true) == null) {
                    postedNow.add(posted);
                    System.out.println("  posted: tag " + posted.getTag() + ", id " + posted.getId()
                            + ", title " + posted.getNotification().extras.getCharSequence(EXTRA_TITLE)
                            + ", text " + posted.getNotification().extras.getCharSequence(EXTRA_TEXT));
                }
            }
        }
        return postedNow;
    }

    /**
     * A pending job with that action, or null.
     */
    public static JobInfo pendingJob(String action) {
        // Returns the first match in the scheduler's listing order, which need not be the lowest
        // id.
        for (JobInfo job : RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (action.equals(job.getExtras().getString("action"))) {
                return job;
            }
        }
        return null;
    }

    /**
     * Picks the lowest pending id. Example: with id 3 a timer and id 5 a command, commandsOnly
     * yields 5 and otherwise 3; with only timers left under commandsOnly, it returns null and the
     * run stops.
     */
    private static JobInfo nextJob(JobScheduler scheduler, boolean commandsOnly) {
        JobInfo next = null;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            boolean timer = SHOW_NOW_DELAYED.equals(job.getExtras().getString("action"));
            if (!(commandsOnly && timer) && (next == null || job.getId() < next.getId())) {
                next = job;
            }
        }
        return next;
    }

    /**
     * The job's parameters as the system hands them to the service, through the hidden
     * constructor of android-all 15.
     */
    public static JobParameters parametersOf(JobInfo job) {
        // Only the job id and the extras carry values and the rest are null, zero or false, so a
        // service reading anything else gets those defaults; the parameter types and order must
        // match the constructor exactly, or the call fails at run time.
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null),
                ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, job.getId()),
                ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, null),
                ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null),
                ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
    }
}
