/*
 * Each method passes its own name to notInitialized, so the warning says which call came too
 * early, for example "addNotification: the notifications service is not initialized, call init()
 * first". No method here touches a context, the database or the job scheduler. That is why the
 * test finds no pending job and no stored row after calling all of them.
 */
package com.galvenor.notifications.wrapper;

import android.app.Activity;

import com.galvenor.notifications.common.Logger;

/**
 * Answers every call made before init(): it logs, does nothing, and answers false or empty text.
 */
public class NotInitializedNotificationsServiceWrapper extends AbstractNotificationsWrapper {
    /**
     * Log tag shared by every warning from this class.
     */
    private static final String TAG = "Notifications";

    private void notInitialized(String call) {
        Logger.warning(TAG, call + ": the notifications service is not initialized, call init() first");
    }

    @Override
    public void init(Activity main, boolean wakeupAlarm, boolean realTimeAlarm) {
        // Only warns; calling init on this object does not install the initialized wrapper.
        notInitialized("init");
    }

    @Override
    public boolean isNotificationsServiceActive() {
        notInitialized("isNotificationsServiceActive");
        // Answers false, because without an activity there is no context to ask the service with.
        return false;
    }

    @Override
    public void setNotificationsServicesActive(boolean active) {
        notInitialized("setNotificationsServicesActive");
    }

    @Override
    public String getNotificationsList() {
        notInitialized("getNotificationsList");
        return "";
    }

    @Override
    public void addNotification(String nameID, String title, String message, String tickerText, boolean exactTime, long timeToShow, int priority, int repeats, long repeatTime, String iconName, String soundName, long[] vibrationPattern, int color) {
        notInitialized("addNotification");
    }

    @Override
    public void updateNotification(String nameID, String title, String message, String tickerText, boolean exactTime, long timeToShow, int priority, int repeats, long repeatTime, String iconName, String soundName, long[] vibrationPattern, int color) {
        notInitialized("updateNotification");
    }

    @Override
    public void addNotificationDependency(String notificationNameID, String dependsOnId, int minWaitTimeBetween) {
        notInitialized("addNotificationDependency");
    }

    @Override
    public void removeNotification(String notificationNameID) {
        notInitialized("removeNotification");
    }

    @Override
    public void removeNotificationDependency(String notificationNameID, String dependsOn) {
        notInitialized("removeNotificationDependency");
    }

    @Override
    public String getNotificationNameArgument() {
        notInitialized("getNotificationNameArgument");
        // Answers "" rather than null, unlike the initialized wrapper, which returns null when the
        // app was not opened from a notification.
        return "";
    }

    @Override
    public String getNotificationsDebugInfo() {
        notInitialized("getNotificationsDebugInfo");
        return "";
    }

    @Override
    public String getDependenciesDebugInfo() {
        notInitialized("getDependenciesDebugInfo");
        return "";
    }

    @Override
    public String getNotificationsScheduled() {
        notInitialized("getNotificationsScheduled");
        return "";
    }
}
