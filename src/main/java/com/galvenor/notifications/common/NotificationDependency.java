/*
 * Holds one dependency between two notification names plus the minimum wait in milliseconds. The
 * wrappers and storage always construct it with active true. The id stays 0 until storage copies
 * the row's id in through setId.
 */
package com.galvenor.notifications.common;

/**
 * notificationNameID is shown only after dependsOnNameID has been shown, at least timeBetween ms
 * later.
 */
public class NotificationDependency {
    private int id;
    private String notificationNameID;
    private String dependsOnNameID;
    private long timeBetween;
    private boolean active;

    public NotificationDependency(String notificationNameID, String dependsOnNameID, long timeBetween, boolean active) {
        this.notificationNameID = notificationNameID;
        this.dependsOnNameID = dependsOnNameID;
        this.timeBetween = timeBetween;
        this.active = active;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNotificationNameID() {
        return notificationNameID;
    }

    public String getDependsOnNameID() {
        return dependsOnNameID;
    }

    public long getTimeBetween() {
        return timeBetween;
    }
}
