package com.galvenor.notifications.common.intent;

import android.content.Context;
import android.content.Intent;

import com.galvenor.notifications.service.NotificationsService;

/**
 * Tells the service that a notification's timer has fired; it carries the notification's extras.
 */
public class ShowNotificationActivedByTimerIntent extends Intent {
    public ShowNotificationActivedByTimerIntent(Context context) {
        super("com.galvenor.notifications.SHOW_NOW_DELAYED_NOTIFICATION_ACTION", null, context, NotificationsService.class);
    }
}
