package com.galvenor.notifications.common;

/**
 * The intent extra keys of a notification dependency.
 */
public enum DependencyProperties {
    ID, NAME, DEPENDENCY, TIME
}
