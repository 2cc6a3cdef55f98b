/*
 * Five priority levels from MIN to MAX; storage keeps each by its constant name.
 */
package com.galvenor.notifications.common;

public enum NotificationsPriority {
    MIN, LOW, DEFAULT, HIGH, MAX
}
