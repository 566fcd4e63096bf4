/*
 * A RoboSpice request that fills a VehiclesResponse from
 * DriversLocationsActivity.getVehiclesFromDatabase, so it depends on that static method rather
 * than on the database directly.
 */
package com.obromex.dd.request;

import com.obromex.dd.networking.responses.VehiclesResponse;
import com.obromex.ubi.DriversLocationsActivity;
import com.octo.android.robospice.request.SpiceRequest;

public class DriverLocationsRequest extends SpiceRequest {

    public DriverLocationsRequest() {
        super(VehiclesResponse.class);
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return execute();
    }

    /**
     * Can also be called directly to get the same response synchronously.
     */
    public VehiclesResponse execute() throws Exception {
        VehiclesResponse vehiclesResponse = new VehiclesResponse();
        vehiclesResponse.setVehicles(DriversLocationsActivity.getVehiclesFromDatabase());
        return vehiclesResponse;
    }
}
