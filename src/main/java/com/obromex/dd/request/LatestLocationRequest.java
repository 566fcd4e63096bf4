/*
 * Despite its name, returns the vehicle groups from the app database's getVehicleGroups, wrapped
 * in a VehicleGroupsResponse, as a RoboSpice request.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.responses.VehicleGroupsResponse;
import com.octo.android.robospice.request.SpiceRequest;

public class LatestLocationRequest extends SpiceRequest<VehicleGroupsResponse> {


    /**
     * Takes no parameters, so every instance asks the database for the same data.
     */
    public LatestLocationRequest() {
        super(VehicleGroupsResponse.class);
    }

    @Override
    public VehicleGroupsResponse loadDataFromNetwork() throws Exception {

        VehicleGroupsResponse vehicleGroupsResponse = new VehicleGroupsResponse();
        vehicleGroupsResponse.setVehicleGroups(UBIApplication.getDatabase().getVehicleGroups());

        return vehicleGroupsResponse;
    }


}
