/*
 * Gives callers a static entry point that forwards every notification call to one shared
 * AbstractNotificationsWrapper instance. The instance starts as a not-initialized wrapper, and
 * either init overload replaces it with an initialized one. Most forwarding calls then write a
 * line through Logger, which prints only while it is debuggable. Overloads that take the vibration
 * pattern as a '#'-separated string parse it into a long array before forwarding.
 */
package com.galvenor.notifications;

import android.app.Activity;
import android.support.annotation.Keep;

import com.galvenor.notifications.common.Logger;
import com.galvenor.notifications.wrapper.AbstractNotificationsWrapper;
import com.galvenor.notifications.wrapper.InitializedNotificationsServiceWrapper;
import com.galvenor.notifications.wrapper.NotInitializedNotificationsServiceWrapper;

public class NotificationsServiceWrapper {
    /**
     * Shared by all static methods; calls made before init go to this not-initialized
     * implementation.
     */
    private static AbstractNotificationsWrapper wrapper = new NotInitializedNotificationsServiceWrapper();

    //Initialise the notifications service

    @Keep
    public static void init(Activity main)
    {

        // Each call builds a new wrapper and drops the previous one, including whatever state it
        // held.
        wrapper = new InitializedNotificationsServiceWrapper();
        // The one-argument form passes false for both alarm flags.
        wrapper.init(main, false, false);
        Logger.log( "Notifications", "Notifications init");

    }

    /**
     * Same as the one-argument init, except the caller chooses the two alarm flags passed to the
     * wrapper's init.
     */
    @Keep
    public static void init(Activity main, boolean wakeupAlarm, boolean realTimeAlarm)
    {
        wrapper = new InitializedNotificationsServiceWrapper();
        wrapper.init(main, wakeupAlarm, realTimeAlarm);

        Logger.log( "Notifications", "Notifications init");
    }

    //Notifications should be set active or not

    @Keep
    public static boolean isNotificationsServiceActive() {
        return wrapper.isNotificationsServiceActive();
    }

    @Keep
    public static void setNotificationsServicesActive(boolean active) {
        wrapper.setNotificationsServicesActive(active);
        Logger.log( "Notifications", "Notifications setNotificationsServicesActive " + active);

    }

    /**
     * Forwards without writing a log line.
     */
    public static String getNotificationsList()
    {
        return wrapper.getNotificationsList();
    }

    @Keep
    public static void addNotification(String nameID, String title, String message, String tickerText, boolean exactTime, long timeToShow, int priority, int repeats, long repeatTime, String iconName, String soundName, String vibrationPattern, int color)
    {
            // The pattern is parsed before the wrapper is called. A malformed string throws
            // NumberFormatException here, so the wrapper is not called and nothing is logged.
            wrapper.addNotification(nameID, title, message, tickerText, exactTime, timeToShow, priority, repeats, repeatTime, iconName, soundName, stringToLongArray(vibrationPattern), color);
            Logger.log( "Notifications", "Notifications addNotification");



    }

    /**
     * Splits on '#' and parses each piece as a long. For example, "0#200#100" gives [0, 200, 100].
     * A null or empty string gives null. Trailing empty pieces are dropped by split, so "100#"
     * gives [100]. A leading '#' leaves an empty piece, and Long.valueOf throws
     * NumberFormatException on it.
     */
    private static long[] stringToLongArray(String text) {
        long[] longArray = null;

        if (text != null && !text.isEmpty()) {
            String[] tmpStringArray = text.split("#");

            longArray = new long[tmpStringArray.length];

            int index = 0;

            for (String item : tmpStringArray) {
                longArray[index++] = Long.valueOf(item);
            }
        }

        return longArray;
    }

    /**
     * Array overload; the pattern is passed through unchanged, and null is allowed.
     */
    @Keep
    public static void addNotification(String nameID, String title, String message, String tickerText, boolean exactTime, long timeToShow, int priority, int repeats, long repeatTime, String iconName, String soundName, long[] vibrationPattern, int color) {

        wrapper.addNotification(nameID, title, message, tickerText, exactTime, timeToShow, priority, repeats, repeatTime, iconName, soundName, vibrationPattern, color);
        Logger.log( "Notifications", "Notifications addNotification");
    }

    /**
     * Forwards the pair of name ids and the minimum wait to the wrapper.
     */
    @Keep
    public static void addNotificationDependency(String notificationNameID, String dependsOnId, int minWaitTimeBetween) {
        wrapper.addNotificationDependency(notificationNameID, dependsOnId, minWaitTimeBetween);

        Logger.log( "Notifications", "Notifications addNotificationDependency");


    }

    /**
     * Same parsing path as the string overload of addNotification, but it forwards to
     * updateNotification.
     */
    @Keep
    public static void updateNotification(String nameID, String title, String message, String tickerText, boolean exactTime, long timeToShow, int priority, int repeats, long repeatTime, String iconName, String soundName, String vibrationPattern, int color)
    {
        wrapper.updateNotification(nameID, title, message, tickerText, exactTime, timeToShow, priority, repeats, repeatTime, iconName, soundName, stringToLongArray(vibrationPattern), color);
        Logger.log( "Notifications", "Notifications updateNotification");


    }

    /**
     * Array overload of updateNotification; it forwards the pattern unchanged.
     */
    @Keep
    public static void updateNotification(String nameID, String title, String message, String tickerText, boolean exactTime, long timeToShow, int priority, int repeats, long repeatTime, String iconName, String soundName, long[] vibrationPattern, int color)
    {
        wrapper.updateNotification(nameID, title, message, tickerText, exactTime, timeToShow, priority, repeats, repeatTime, iconName, soundName, vibrationPattern, color);
        Logger.log( "Notifications", "Notifications updateNotification");


    }

    /**
     * Forwards the name id to the wrapper, then logs.
     */
    @Keep
    public static void removeNotification(String notificationNameID) {
        wrapper.removeNotification(notificationNameID);

        Logger.log( "Notifications", "Notifications removeNotification");


    }

    /**
     * Forwards both name ids to the wrapper, then logs.
     */
    @Keep
    public static void removeNotificationDependency(String notificationNameID, String dependsOn) {
        wrapper.removeNotificationDependency(notificationNameID, dependsOn);

        Logger.log( "Notifications", "Notifications removeNotificationDependency");


    }

    /**
     * Unlike the mutating calls, the getters log before they delegate.
     */
    @Keep
    public static String getNotificationNameArgument() {
        Logger.log( "Notifications", "Notifications getNotificationNameArgument");

        return wrapper.getNotificationNameArgument();
    }

    @Keep
    public static String getNotificationsDebugInfo() {
        Logger.log( "Notifications", "Notifications getNotificationsDebugInfo");

        return wrapper.getNotificationsDebugInfo();
    }

    @Keep
    public static String getDependenciesDebugInfo() {
        Logger.log( "Notifications", "Notifications getDependenciesDebugInfo");

        return wrapper.getDependenciesDebugInfo();
    }

    @Keep
    public static String getNotificationsScheduled() {
        Logger.log( "Notifications", "Notifications getNotificationsScheduled");

        return wrapper.getNotificationsScheduled();
    }



}
