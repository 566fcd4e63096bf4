/*
 * Groups notification types into two fixed, unmodifiable lists and applies one operation across a
 * group: test whether any is on, set all to one value, or copy all between settings. Each method
 * delegates per type to NotificationType, so a type must be listed here to be affected.
 */
package com.obromex.ubi.adapters.fleetitems;

import com.obromex.dd.networking.model.Driver;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum NotificationCategory {
    EMAILS_AND_REPORTS(Collections.unmodifiableList(Arrays.asList(
            NotificationType.INCLUDE_IN_DRIVING_SUMMARY_REPORT,
            NotificationType.PER_TRIP_ALERT_EMAIL,
            NotificationType.BOUNDARY_AND_DESTINATION_ALERT_EMAIL))),

    MOBILE_NOTIFICATION(Collections.unmodifiableList(Arrays.asList(
            NotificationType.TRIP_START,
            NotificationType.TRIP_STOP,
            NotificationType.BOUNDARY_ALERT,
            NotificationType.DESTINATION_ALERT,
            NotificationType.VEHICLE_HEALTH)));

    private final List<NotificationType> types;

    NotificationCategory(List<NotificationType> types) {
        this.types = types;
    }

    /**
     * Returns at the first type that is on, so a category counts as enabled when at least one of
     * its settings equals 1.
     */
    public boolean isAnyEnabled(Driver.DriverNotificationSettings settings) {
        for (NotificationType type : types) {
            if (type.isEnabled(settings)) return true;
        }
        return false;
    }

    /**
     * The value is written unchanged to every type; only 1 later reads as enabled.
     */
    public void setAll(Driver.DriverNotificationSettings settings, int value) {
        for (NotificationType type : types) {
            type.setValue(settings, value);
        }
    }

    /**
     * Copies only this category's fields, leaving the target's other settings as they were.
     */
    public void copyAll(Driver.DriverNotificationSettings source, Driver.DriverNotificationSettings target) {
        for (NotificationType type : types) {
            type.copyValue(source, target);
        }
    }

    public List<NotificationType> getTypes() { return types; }
}
