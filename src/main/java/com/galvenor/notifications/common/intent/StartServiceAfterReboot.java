package com.galvenor.notifications.common.intent;

import android.content.Context;
import android.content.Intent;

import com.galvenor.notifications.service.NotificationsService;

/**
 * Starts the service again after a reboot, a shutdown or a removed task, so that it reschedules
 * what is stored.
 */
public class StartServiceAfterReboot extends Intent {
    public StartServiceAfterReboot(Context context) {
        super("com.galvenor.notifications.START_SERVICE_AFTER_REBOOT_ACTION", null, context, NotificationsService.class);
    }
}
