/*
 * A RoboSpice request returning one vehicle's driver notification settings exactly as the database
 * gives them, unwrapped, with no network call.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Driver;
import com.octo.android.robospice.request.SpiceRequest;

public class DriverNotificationSettingsRequest extends SpiceRequest {

    private final long vehicleId;

    public DriverNotificationSettingsRequest(long vehicleId) {
        super(Driver.DriverNotificationSettings.class);
        this.vehicleId = vehicleId;
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return execute();
    }

    /**
     * The vehicle id is fixed at construction; database errors reach RoboSpice as failures.
     */
    public Driver.DriverNotificationSettings execute() throws Exception {

        return UBIApplication.getDatabase().getDriverNotificationSetting(vehicleId);
    }
}
