/*
 * A RoboSpice request that writes one Vehicle to the database and returns "success".
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Vehicle;
import com.octo.android.robospice.request.SpiceRequest;

public class SaveVehicleRequest extends SpiceRequest {

    private final Vehicle vehicle;

    public SaveVehicleRequest(Vehicle vehicle) {
        super(String.class);
        this.vehicle = vehicle;
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return execute();
    }

    public String execute() throws Exception {
        // A failing save throws before the return, reaching RoboSpice as a failed request.
        UBIApplication.getDatabase().saveVehicle(vehicle);
        return "success";
    }
}
