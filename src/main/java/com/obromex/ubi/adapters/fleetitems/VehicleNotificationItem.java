/*
 * Links a vehicle to its notification settings for one category; isEnabled is true when any type
 * of that category is set to 1 in those settings.
 */
package com.obromex.ubi.adapters.fleetitems;

import com.obromex.dd.networking.model.Driver;
import com.obromex.dd.networking.model.Vehicle;

public class VehicleNotificationItem {

    private final NotificationCategory category;
    private final Vehicle vehicle;
    private final Driver.DriverNotificationSettings settings;

    public VehicleNotificationItem(NotificationCategory category, Vehicle vehicle,
                                   Driver.DriverNotificationSettings settings) {
        this.category = category;
        this.vehicle = vehicle;
        this.settings = settings;
    }

    public boolean isEnabled() {
        return category.isAnyEnabled(settings);
    }

    public NotificationCategory getCategory() { return category; }
    public Vehicle getVehicle() { return vehicle; }
}
