package com.galvenor.notifications.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvenor.notifications.common.CustomNotificationFactory;
import com.galvenor.notifications.common.Tools;
import com.galvenor.notifications.common.intent.ShowNotificationActivedByTimerIntent;

/**
 * Fired by the alarms of NotificationsService: hands the notification's extras on to the service
 * as a delayed show.
 */
public class NotificationPublisher extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent showIntent = new ShowNotificationActivedByTimerIntent(context);
        CustomNotificationFactory.copyIntentExtras(intent, showIntent);
        Tools.sendToService(context, showIntent);
    }
}
