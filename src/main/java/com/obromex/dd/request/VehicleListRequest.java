/*
 * A RoboSpice request that lists the vehicle ids stored for a group and returns a VehiclesResponse
 * of Vehicle objects built from those ids alone.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.responses.VehiclesResponse;
import com.octo.android.robospice.request.SpiceRequest;

import java.util.ArrayList;

public class VehicleListRequest extends SpiceRequest {

    /**
     * May be null; it is passed unchanged to getUserVehicleIds.
     */
    private Long groupId;

    public VehicleListRequest(Long groupId) {
        super(VehiclesResponse.class);
        this.groupId = groupId;
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return execute();
    }

    public VehiclesResponse execute() throws Exception {
        VehiclesResponse vehiclesResponse = new VehiclesResponse();
        ArrayList<Vehicle> vehicles = new ArrayList<>();
        for(Long vehicleId: UBIApplication.getDatabase().getUserVehicleIds(groupId)){
            // Only the id is set, so other Vehicle fields keep their constructor values; an empty
            // id list gives an empty response.
            vehicles.add(new Vehicle(vehicleId));
        }
        vehiclesResponse.setVehicles(vehicles);
        return vehiclesResponse;
    }
}
