package com.galvenor.notifications.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.galvenor.notifications.common.Tools;
import com.galvenor.notifications.common.intent.StartServiceAfterReboot;

/**
 * Records a boot or a shutdown for the service's checkStatus, and after a boot starts the service
 * so that the stored notifications are scheduled again.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("BootCompleted", true).apply();
            Tools.sendToService(context, new StartServiceAfterReboot(context));
        } else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ShutDownReceived", true).apply();
        }
    }
}
