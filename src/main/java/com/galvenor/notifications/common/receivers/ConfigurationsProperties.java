package com.galvenor.notifications.common.receivers;

/**
 * The boolean extras of the configure command: which alarm clock NotificationsService uses.
 */
public enum ConfigurationsProperties {
    WAKEUP, REAL_TIME
}
