/*
 * A RoboSpice request that returns the notification settings list for all drivers from the
 * database in a DriverNotificationsResponse.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.responses.DriverNotificationsResponse;
import com.octo.android.robospice.request.SpiceRequest;

public class UserSettingsRequest extends SpiceRequest {

    public UserSettingsRequest() {
        super(DriverNotificationsResponse.class);
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return execute();
    }

    /**
     * Takes no vehicle id, unlike DriverNotificationSettingsRequest, which returns a single
     * vehicle's settings.
     */
    public DriverNotificationsResponse execute() throws Exception {
        DriverNotificationsResponse driverNotificationsResponse = new DriverNotificationsResponse();
        driverNotificationsResponse.setNotificationSettingsList(UBIApplication.getDatabase().getDriverNotificationSettings());
        return driverNotificationsResponse;
    }
}
