package com.galvenor.notifications.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galvenor.notifications.Jobs.Util;

import java.util.List;

public class Tools {
    /**
     * Whether this app's own process is in the foreground.
     */
    public static boolean isAppRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())
                        && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Hands a command to the service the way the services restart themselves: through a job on
     * API 26 and later, through startService on earlier versions.
     */
    public static void sendToService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Util.scheduleJob(context, intent);
        } else {
            context.startService(intent);
        }
    }
}
