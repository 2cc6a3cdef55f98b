/*
 * Schedules a persisted JobScheduler job that hands an intent's extras to NotificationsJobService
 * after a delay. scheduleJob copies the extras into a PersistableBundle with transformBundle and
 * adds the intent action. It picks a job id one above the highest pending id and computes the
 * delay from the action and a TIME extra. It then submits the job and logs the id.
 */
package com.galvenor.notifications.Jobs;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.galvenor.notifications.service.NotificationsJobService;

import java.util.Set;

@RequiresApi(api = Build.VERSION_CODES.M)

public class Util {
    /**
     * The intent must be non-null, and the context must return a JobScheduler, which the
     * class-level annotation ties to API 23 and up.
     */
    public static void scheduleJob(Context context, Intent intent) {
         // Starts at 0, so when no jobs are pending the first job gets id 1.
         int JobId =0;


        Bundle inputBundle = intent.getExtras();
        // Null extras give an empty bundle, so the put below always has a bundle to write into.
        PersistableBundle outputBundle = transformBundle(inputBundle);
        if(intent.getAction() != null){
        // This runs after the copy, so it overwrites any extra already named "action".
        outputBundle.putString("action",intent.getAction());}

        JobScheduler jobScheduler =
                context.getSystemService(JobScheduler.class);

        // Use an id above every pending job's id
        for (JobInfo job : jobScheduler.getAllPendingJobs()) {
            if (JobId < job.getId()) JobId = job.getId();
        }

        // Example: pending ids 3 and 7 give a new id of 8.
        JobId ++;

        // Every action except the delayed-show action keeps this one-second delay.
        long notificationTime = 1000; // 1 second
        if(intent.getAction() != null && intent.getAction().compareToIgnoreCase("com.galvenor.notifications.SHOW_NOW_DELAYED_NOTIFICATION_ACTION") == 0){

            // TIME is read from the copied bundle; when it is absent or zero, the delay falls back
            // to one second.
            if(outputBundle.get("TIME") == null || (long) outputBundle.get("TIME") == 0){
                notificationTime = 1000; // 1 second
            }else{
                // Example: TIME 4000 gives a minimum latency of 4000 ms and a deadline of 6000 ms.
                notificationTime = (long) outputBundle.get("TIME");
            }
        }

        ComponentName serviceComponent = new ComponentName(context, NotificationsJobService.class);


        // Extend the Job Scheduler Builder to add the extras

        JobInfo.Builder builder = new JobInfo.Builder(JobId, serviceComponent)
                .setMinimumLatency(notificationTime)
                .setOverrideDeadline(((notificationTime / 2) * 3))
                .setPersisted(true)
                .setExtras(outputBundle);
        // The deadline is (t / 2) * 3 with integer division, so 1000 ms gives 1500, and 1001 also
        // gives 1500. setPersisted keeps the job across device reboots.
        jobScheduler.schedule(builder.build());

        // The branch only changes the log text; a null action is printed as NULL.
        if(intent.getAction() != null){
            Log.i("JobScheduler", "Job Util - scheduleJob: " + intent.getAction() +" - JobId: " + JobId);}
        else{
            Log.i("JobScheduler", "Job Util - scheduleJob: NULL" + " - JobId: " + JobId);}
    }
    //----------------------------------------------------------------------------------------------
    private static PersistableBundle transformBundle(Bundle bundleIn)
    {
        // Get the new Bundle
        //
        PersistableBundle bundleOut = new PersistableBundle();

        // Copy / Transform all data from one bundle to the other
        //
        if (bundleIn != null) {
            // Each key is looked up again through get for every type test below.
            Set<String> keys = bundleIn.keySet();

            for (String key : keys) {
                // Null values are skipped, so their keys are absent from the output bundle.
                if (bundleIn.get(key) != null) {
                    // Arrays are tested before their scalar types. A value of any type not listed
                    // here, such as a float or a Parcelable, is dropped without notice.
                    if (bundleIn.get(key) instanceof long[]) {
                        bundleOut.putLongArray(key, (long[]) bundleIn.get(key));
                    } else if (bundleIn.get(key) instanceof Long) {
                        bundleOut.putLong(key, (Long) bundleIn.get(key));
                    } else if (bundleIn.get(key) instanceof int[]) {
                        bundleOut.putIntArray(key, (int[]) bundleIn.get(key));
                    } else if (bundleIn.get(key) instanceof Integer) {
                        bundleOut.putInt(key, (Integer) bundleIn.get(key));
                    } else if (bundleIn.get(key) instanceof double[]) {
                        bundleOut.putDoubleArray(key, (double[]) bundleIn.get(key));
                    } else if (bundleIn.get(key) instanceof Double) {
                        bundleOut.putDouble(key, (Double) bundleIn.get(key));
                    } else if (bundleIn.get(key) instanceof boolean[]) {
                        bundleOut.putBooleanArray(key, (boolean[]) bundleIn.get(key));
                    } else if (bundleIn.get(key) instanceof Boolean) {
                        bundleOut.putBoolean(key, (Boolean) bundleIn.get(key));
                    } else if (bundleIn.get(key) instanceof String[]) {
                        bundleOut.putStringArray(key, (String[]) bundleIn.get(key));
                    } else if (bundleIn.get(key) instanceof String) {
                        bundleOut.putString(key, (String) bundleIn.get(key));
                    } else if (bundleIn.get(key) instanceof PersistableBundle) {
                        // A nested PersistableBundle is stored as a value under the same key.
                        bundleOut.putPersistableBundle(key, (PersistableBundle) bundleIn.get(key));
                    }
                }
            }
        }
        // Empty when bundleIn is null or when no value had a supported type.
        return bundleOut;
    }
    //----------------------------------------------------------------------------------------------

}
