/*
 * Reads one vehicle by id from the app database and returns the Vehicle model itself as the
 * RoboSpice result.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Vehicle;
import com.octo.android.robospice.request.SpiceRequest;

public class VehicleRequest extends SpiceRequest<Vehicle> {

    private final long vehicleId;

    public VehicleRequest(long vehicleId) {
        super(Vehicle.class);
        this.vehicleId = vehicleId;
    }

    @Override
    public Vehicle loadDataFromNetwork() throws Exception {
        // Returns the lookup result directly, with no response wrapper.
        return UBIApplication.getDatabase().getVehicle(vehicleId);
    }


}
