/*
 * Commands are packed into Intents aimed at NotificationsService and passed to
 * Tools.sendToService, so they take effect only when the service handles them, not during the
 * call. Reads open a short-lived NotificationsManager on the application context, copy the rows
 * into a Vector and dispose the manager before formatting text. The activity saved by init is the
 * context for both paths, so every other method needs init to have run first, and calling init
 * again swaps in the new activity.
 */
package com.galvenor.notifications.wrapper;

import android.app.Activity;
import android.content.Intent;

import com.galvenor.notifications.common.CustomNotification;
import com.galvenor.notifications.common.CustomNotificationFactory;
import com.galvenor.notifications.common.NotificationDependency;
import com.galvenor.notifications.common.NotificationDependencyFactory;
import com.galvenor.notifications.common.Tools;
import com.galvenor.notifications.common.receivers.ConfigurationsProperties;
import com.galvenor.notifications.service.NotificationsService;
import com.galvenor.notifications.storage.NotificationsManager;

import java.util.Arrays;
import java.util.Vector;

/**
 * Turns each call into a command for the service, and answers the information calls from what
 * is stored at the time of the call.
 */
public class InitializedNotificationsServiceWrapper extends AbstractNotificationsWrapper {
    /**
     * Null until init runs; it is also the source of the launch intent that
     * getNotificationNameArgument reads.
     */
    private Activity activity;

    @Override
    public void init(Activity main, boolean wakeupAlarm, boolean realTimeAlarm) {
        // Saved before sending, so the configure command and every later call use this activity;
        // the tests call init again when the app is reopened from a tapped notification.
        activity = main;

        Intent intent = new Intent("com.galvenor.notifications.CONFIGURE_SERVICE_ACTION", null, activity, NotificationsService.class);
        // The extra keys are the constant names "WAKEUP" and "REAL_TIME", which the tests read
        // back from the pending job.
        intent.putExtra(ConfigurationsProperties.WAKEUP.toString(), wakeupAlarm);
        intent.putExtra(ConfigurationsProperties.REAL_TIME.toString(), realTimeAlarm);
        Tools.sendToService(activity, intent);
    }

    @Override
    public boolean isNotificationsServiceActive() {
        // Asks the service class directly, with the saved activity as context; no command is sent.
        return NotificationsService.isServiceActive(activity);
    }

    @Override
    public void setNotificationsServicesActive(boolean active) {
        // Only the action differs between on and off; the intent carries no extras.
        String action = active ? "com.galvenor.notifications.ACTIVATE_SERVICE_ACTION" : "com.galvenor.notifications.DEACTIVATE_SERVICE_ACTION";
        Tools.sendToService(activity, new Intent(action, null, activity, NotificationsService.class));
    }

    @Override
    public void addNotification(String nameID, String title, String message, String tickerText, boolean exactTime, long timeToShow, int priority, int repeats, long repeatTime, String iconName, String soundName, long[] vibrationPattern, int color) {
        // The CustomNotification is built from the arguments only to be packed into the intent;
        // this class never stores it.
        sendNotification("com.galvenor.notifications.ADD_NOTIFICATION_ACTION", new CustomNotification(nameID, title, message, tickerText, exactTime, timeToShow, priority, repeats, repeatTime, iconName, soundName, vibrationPattern, color));
    }

    @Override
    public void updateNotification(String nameID, String title, String message, String tickerText, boolean exactTime, long timeToShow, int priority, int repeats, long repeatTime, String iconName, String soundName, long[] vibrationPattern, int color) {
        // Packed the same way as an add; only the action differs.
        sendNotification("com.galvenor.notifications.UPDATE_NOTIFICATION_ACTION", new CustomNotification(nameID, title, message, tickerText, exactTime, timeToShow, priority, repeats, repeatTime, iconName, soundName, vibrationPattern, color));
    }

    @Override
    public void removeNotification(String notificationNameID) {
        // A remove is sent as a notification built from the name alone.
        sendNotification("com.galvenor.notifications.REMOVE_NOTIFICATION_ACTION", new CustomNotification(notificationNameID));
    }

    @Override
    public void addNotificationDependency(String notificationNameID, String dependsOnId, int minWaitTimeBetween) {
        sendDependency("com.galvenor.notifications.ADD_NOTIFICATION_DEPENDENCY_ACTION", notificationNameID, dependsOnId, minWaitTimeBetween);
    }

    @Override
    public void removeNotificationDependency(String notificationNameID, String dependsOn) {
        // A remove needs no wait time, so 0 is sent; storage deletes by the name and dependsOn
        // pair.
        sendDependency("com.galvenor.notifications.REMOVE_NOTIFICATION_DEPENDENCY_ACTION", notificationNameID, dependsOn, 0);
    }

    private void sendNotification(String action, CustomNotification notification) {
        Intent intent = CustomNotificationFactory.createIntentForNotification(activity, NotificationsService.class, notification);
        // The action is set afterwards, so the same packing serves add, update and remove.
        intent.setAction(action);
        Tools.sendToService(activity, intent);
    }

    private void sendDependency(String action, String notificationNameID, String dependsOn, long minWaitTimeBetween) {
        // Always built as active, the same as a dependency read back from storage.
        NotificationDependency dependency = new NotificationDependency(notificationNameID, dependsOn, minWaitTimeBetween, true);
        Intent intent = NotificationDependencyFactory.createIntentForNotification(activity, NotificationsService.class, dependency);
        intent.setAction(action);
        Tools.sendToService(activity, intent);
    }

    /**
     * The name of the notification that opened the app, or null when it was not opened from one.
     */
    @Override
    public String getNotificationNameArgument() {
        return activity.getIntent().getStringExtra(OnStartActivityNotificationNameArgument);
    }

    @Override
    public String getNotificationsList() {
        StringBuilder text = new StringBuilder();
        // One name per line with a trailing newline, in id order, for example "one\ntwo\n"; the
        // result is empty when nothing is stored.
        for (CustomNotification notification : storedNotifications(false)) {
            text.append(notification.getName()).append('\n');
        }
        return text.toString();
    }

    @Override
    public String getNotificationsDebugInfo() {
        StringBuilder text = new StringBuilder();
        // One line per notification listing every stored field; Arrays.toString prints a null
        // vibration pattern as "null".
        for (CustomNotification n : storedNotifications(false)) {
            text.append("id: ").append(n.getId()).append(", name: ").append(n.getName()).append(", title: ").append(n.getTitle())
                    .append(", message: ").append(n.getMessage()).append(", ticker: ").append(n.getTickerText())
                    .append(", exactTime: ").append(n.isExactTime()).append(", time: ").append(n.getTime())
                    .append(", timestamp: ").append(n.getTimestamp()).append(", priority: ").append(n.getPriorityString())
                    .append(", repeats: ").append(n.getRepeats()).append(", repeatTime: ").append(n.getRepeatTime())
                    .append(", icon: ").append(n.getIconName()).append(", sound: ").append(n.getSoundName())
                    .append(", vibration: ").append(Arrays.toString(n.getVibrationPattern())).append(", color: ").append(n.getColor())
                    .append(", active: ").append(n.isActive()).append(", scheduled: ").append(n.isScheduled())
                    .append(", showed: ").append(n.getShowedCounter()).append(", lastShowedTime: ").append(n.getLastShowedTime()).append('\n');
        }
        return text.toString();
    }

    @Override
    public String getDependenciesDebugInfo() {
        // Disposed before formatting, since the rows are already copied into the Vector.
        NotificationsManager manager = new NotificationsManager(activity.getApplicationContext());
        Vector<NotificationDependency> dependencies = manager.getDependencies();
        manager.dispose();

        StringBuilder text = new StringBuilder();
        for (NotificationDependency dependency : dependencies) {
            // For example, "two depends on one, time: 1000\n".
            text.append(dependency.getNotificationNameID()).append(" depends on ").append(dependency.getDependsOnNameID())
                    .append(", time: ").append(dependency.getTimeBetween()).append('\n');
        }
        return text.toString();
    }

    @Override
    public String getNotificationsScheduled() {
        StringBuilder text = new StringBuilder();
        // Only rows whose scheduled flag is set; once every timer has fired there can be none, and
        // the result is "".
        for (CustomNotification notification : storedNotifications(true)) {
            text.append(notification.getName()).append(", time: ").append(notification.getTime())
                    .append(", timestamp: ").append(notification.getTimestamp()).append('\n');
        }
        return text.toString();
    }

    /**
     * Shared by the three notification readers: one manager per call, closed before the rows are
     * returned.
     */
    private Vector<CustomNotification> storedNotifications(boolean scheduledOnly) {
        NotificationsManager manager = new NotificationsManager(activity.getApplicationContext());
        Vector<CustomNotification> notifications = scheduledOnly ? manager.getScheduledNotifications() : manager.getNotifications();
        manager.dispose();
        return notifications;
    }
}
