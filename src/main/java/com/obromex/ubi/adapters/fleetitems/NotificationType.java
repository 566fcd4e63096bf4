/*
 * Binds each notification setting of Driver.DriverNotificationSettings to a view id, a label
 * string resource and a string key. Each constant overrides three abstract methods to write, copy
 * and test its own settings field, so callers such as NotificationCategory can loop over types
 * without naming fields. A setting counts as enabled only when it equals exactly 1; 0 and any
 * other value read as off. A new constant must implement all three methods and be added to a
 * NotificationCategory list to take part in the group operations.
 */
package com.obromex.ubi.adapters.fleetitems;

import com.obromex.dd.networking.model.Driver;
import com.selective.drive.R;

public enum  NotificationType {

    /**
     * Driving-summary-report field; listed in EMAILS_AND_REPORTS.
     */
    INCLUDE_IN_DRIVING_SUMMARY_REPORT(R.id.drivingSummaryReport, R.string.UserGroupSetting_include_in_driving_summary_report, "include_in_driving_summary_report") {
        @Override
        public void setValue(Driver.DriverNotificationSettings settings, int value) {
            settings.setIncludeInDrivingSummaryReport(value);
        }

        @Override
        public void copyValue(Driver.DriverNotificationSettings source, Driver.DriverNotificationSettings target) {
            target.setIncludeInDrivingSummaryReport(source.getIncludeInDrivingSummaryReport());
        }

        @Override
        public boolean isEnabled(Driver.DriverNotificationSettings settings) {
            return settings.getIncludeInDrivingSummaryReport() == 1;
        }
    },

    /**
     * Per-trip alert email field; listed in EMAILS_AND_REPORTS.
     */
    PER_TRIP_ALERT_EMAIL(R.id.perTripAlertEmail, R.string.UserGroupSetting_per_trip_alert_email, "per_trip_alert_email") {
        @Override
        public void setValue(Driver.DriverNotificationSettings settings, int value) {
            settings.setPerTripAlertEmail(value);
        }

        @Override
        public void copyValue(Driver.DriverNotificationSettings source, Driver.DriverNotificationSettings target) {
            target.setPerTripAlertEmail(source.getPerTripAlertEmail());
        }

        @Override
        public boolean isEnabled(Driver.DriverNotificationSettings settings) {
            return settings.getPerTripAlertEmail() == 1;
        }
    },

    /**
     * One field covers both boundary and destination alert emails, so toggling this type changes
     * both at once; listed in EMAILS_AND_REPORTS.
     */
    BOUNDARY_AND_DESTINATION_ALERT_EMAIL(R.id.boundaryDestinationEmail, R.string.UserGroupSetting_boundary_destination_alert_email, "boundary_and_destination_alert_email") {
        @Override
        public void setValue(Driver.DriverNotificationSettings settings, int value) {
            settings.setBoundaryAndDestinationAlertEmail(value);
        }

        @Override
        public void copyValue(Driver.DriverNotificationSettings source, Driver.DriverNotificationSettings target) {
            target.setBoundaryAndDestinationAlertEmail(source.getBoundaryAndDestinationAlertEmail());
        }

        @Override
        public boolean isEnabled(Driver.DriverNotificationSettings settings) {
            return settings.getBoundaryAndDestinationAlertEmail() == 1;
        }
    },

    /**
     * Trip-start notification field; listed in MOBILE_NOTIFICATION.
     */
    TRIP_START(R.id.tripStart, R.string.trip_start, "notifications_trip_start") {
        @Override
        public void setValue(Driver.DriverNotificationSettings settings, int value) {
            settings.setNotificationsTripStart(value);
        }

        @Override
        public void copyValue(Driver.DriverNotificationSettings source, Driver.DriverNotificationSettings target) {
            target.setNotificationsTripStart(source.getNotificationsTripStart());
        }

        @Override
        public boolean isEnabled(Driver.DriverNotificationSettings settings) {
            return settings.getNotificationsTripStart() == 1;
        }
    },

    /**
     * Trip-stop notification field; listed in MOBILE_NOTIFICATION.
     */
    TRIP_STOP(R.id.tripStop, R.string.trip_stop, "notifications_trip_stop") {
        @Override
        public void setValue(Driver.DriverNotificationSettings settings, int value) {
            settings.setNotificationsTripStop(value);
        }

        @Override
        public void copyValue(Driver.DriverNotificationSettings source, Driver.DriverNotificationSettings target) {
            target.setNotificationsTripStop(source.getNotificationsTripStop());
        }

        @Override
        public boolean isEnabled(Driver.DriverNotificationSettings settings) {
            return settings.getNotificationsTripStop() == 1;
        }
    },

    /**
     * Reads and writes the geofence alert field, not a field named after boundaries; listed in
     * MOBILE_NOTIFICATION.
     */
    BOUNDARY_ALERT(R.id.boundaryAlert, R.string.boundary_breach, "geofence_alert_notification") {
        @Override
        public void setValue(Driver.DriverNotificationSettings settings, int value) {
            settings.setGeofenceAlertNotification(value);
        }

        @Override
        public void copyValue(Driver.DriverNotificationSettings source, Driver.DriverNotificationSettings target) {
            target.setGeofenceAlertNotification(source.getGeofenceAlertNotification());
        }

        @Override
        public boolean isEnabled(Driver.DriverNotificationSettings settings) {
            return settings.getGeofenceAlertNotification() == 1;
        }
    },

    /**
     * Backed by the arrival-destination field; listed in MOBILE_NOTIFICATION.
     */
    DESTINATION_ALERT(R.id.destinationAlert, R.string.UserGroupSetting_destination_alert, "arrival_destination_notification") {
        @Override
        public void setValue(Driver.DriverNotificationSettings settings, int value) {
            settings.setArrivalDestinationNotification(value);
        }

        @Override
        public void copyValue(Driver.DriverNotificationSettings source, Driver.DriverNotificationSettings target) {
            target.setArrivalDestinationNotification(source.getArrivalDestinationNotification());
        }

        @Override
        public boolean isEnabled(Driver.DriverNotificationSettings settings) {
            return settings.getArrivalDestinationNotification() == 1;
        }
    },

    /**
     * Vehicle-health field, labelled with the vehicle alerts title string; listed in
     * MOBILE_NOTIFICATION.
     */
    VEHICLE_HEALTH(R.id.vehicleHealth, R.string.title_vehicle_alerts, "notifications_vehicle_health") {
        @Override
        public void setValue(Driver.DriverNotificationSettings settings, int value) {
            settings.setNotificationsVehicleHealth(value);
        }

        @Override
        public void copyValue(Driver.DriverNotificationSettings source, Driver.DriverNotificationSettings target) {
            target.setNotificationsVehicleHealth(source.getNotificationsVehicleHealth());
        }

        @Override
        public boolean isEnabled(Driver.DriverNotificationSettings settings) {
            return settings.getNotificationsVehicleHealth() == 1;
        }
    };

    /**
     * viewId and labelResId are Android resource ids from R; key is a fixed string returned
     * unchanged by getKey.
     */
    private final int viewId;
    private final int labelResId;
    private final String key;

    NotificationType(int viewId, int labelResId, String key) {
        this.viewId = viewId;
        this.labelResId = labelResId;
        this.key = key;
    }

    public int getViewId() { return viewId; }
    public int getLabelResId() { return labelResId; }
    public String getKey() { return key; }

    /**
     * Writes the value as given, with no range check.
     */
    public abstract void setValue(Driver.DriverNotificationSettings settings, int value);
    /**
     * Copies the field from source to target whatever its value, including values that read as
     * off.
     */
    public abstract void copyValue(Driver.DriverNotificationSettings source, Driver.DriverNotificationSettings target);
    /**
     * True only for the exact value 1.
     */
    public abstract boolean isEnabled(Driver.DriverNotificationSettings settings);
}
