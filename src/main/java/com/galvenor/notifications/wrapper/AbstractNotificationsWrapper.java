/*
 * Declares every call of the notifications API as an abstract method with a single signature.
 * Either implementation can therefore stand behind the same static entry point, and callers never
 * need to check which one is installed.
 */
package com.galvenor.notifications.wrapper;

import android.app.Activity;

/**
 * What NotificationsServiceWrapper hands its calls to: one implementation before init(), another
 * after it.
 */
public abstract class AbstractNotificationsWrapper {
    /**
     * The extra under which the intent that opens the app from a notification carries its name.
     */
    public static final String OnStartActivityNotificationNameArgument = "OnStartActivityNotificationNameArgument";

    /**
     * wakeupAlarm and realTimeAlarm choose the alarm clock; the initialized implementation sends
     * them as the WAKEUP and REAL_TIME extras.
     */
    public abstract void init(Activity main, boolean wakeupAlarm, boolean realTimeAlarm);

    public abstract boolean isNotificationsServiceActive();

    public abstract void setNotificationsServicesActive(boolean active);

    public abstract String getNotificationsList();

    /**
     * Times are in milliseconds. The tests show that repeats counts the showings after the first,
     * each repeatTime after the previous one: with repeats 1 and repeatTime 5000, a second showing
     * follows 5000 ms later.
     */
    public abstract void addNotification(String nameID, String title, String message, String tickerText, boolean exactTime, long timeToShow, int priority, int repeats, long repeatTime, String iconName, String soundName, long[] vibrationPattern, int color);

    public abstract void updateNotification(String nameID, String title, String message, String tickerText, boolean exactTime, long timeToShow, int priority, int repeats, long repeatTime, String iconName, String soundName, long[] vibrationPattern, int color);

    /**
     * minWaitTimeBetween is taken as an int here and widened to a long when it is sent.
     */
    public abstract void addNotificationDependency(String notificationNameID, String dependsOnId, int minWaitTimeBetween);

    public abstract void removeNotification(String notificationNameID);

    public abstract void removeNotificationDependency(String notificationNameID, String dependsOn);

    public abstract String getNotificationNameArgument();

    public abstract String getNotificationsDebugInfo();

    public abstract String getDependenciesDebugInfo();

    public abstract String getNotificationsScheduled();
}
