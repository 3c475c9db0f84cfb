/*
 * Keeps one alert mode per notification type in an EnumMap. The getter and setter read or replace
 * a single type's mode.
 */
package com.cynerix.goup.model;

import java.util.EnumMap;
import java.util.Map;

/**
 * How the watch alerts for each kind of phone notification.
 */
public class NotificationInfo {
    public enum NotificationType {
        SMS, EMAIL
    }

    public enum NotificationMode {
        OFF, ON
    }

    /**
     * An EnumMap iterates and stores keys in the enum's declaration order.
     */
    private final Map<NotificationType, NotificationMode> modes = new EnumMap<NotificationType, NotificationMode>(NotificationType.class);

    /** Every type starts ON. */
    public NotificationInfo() {
        for (NotificationType type : NotificationType.values()) {
            modes.put(type, NotificationMode.ON);
        }
    }

    /**
     * Copies the entries into this object's own map, so a later setDBWithType on either object
     * leaves the other unchanged.
     */
    public NotificationInfo(NotificationInfo info) {
        modes.putAll(info.modes);
    }

    public NotificationMode getDBWithType(NotificationType type) {
        return modes.get(type);
    }

    public void setDBWithType(NotificationType type, NotificationMode mode) {
        modes.put(type, mode);
    }
}
