package com.galvenor.notifications.common;

/**
 * The intent extra keys of a notification; each key is the constant's own name.
 */
public enum NotificationProperties {
    ID, NAME, TITLE, MESSAGE, TICKER, EXACT_TIME, TIME, PRIORITY, REPEAT, REPEAT_TIME, ICON_NAME, SOUND_NAME, VIBRATION_PATTERN, COLOR
}
