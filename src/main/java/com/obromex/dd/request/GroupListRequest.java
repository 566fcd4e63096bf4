/*
 * A RoboSpice request that wraps the database's short vehicle listing in a VehiclesResponse.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.responses.VehiclesResponse;
import com.octo.android.robospice.request.SpiceRequest;

public class GroupListRequest extends SpiceRequest {

    public GroupListRequest() {
        super(VehiclesResponse.class);
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return execute();
    }

    /**
     * getVehiclesShort, not getVehicles, is the only difference from FleetListRequest.
     */
    public VehiclesResponse execute() throws Exception {
        VehiclesResponse vehiclesResponse = new VehiclesResponse();
        vehiclesResponse.setVehicles(UBIApplication.getDatabase().getVehiclesShort());
        return vehiclesResponse;
    }
}
