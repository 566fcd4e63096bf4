/*
 * Loads a vehicle's stored diagnostics from the app database inside a RoboSpice request and wraps
 * them in a VehicleDiagnosticsResponse.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.responses.VehicleDiagnosticsResponse;
import com.octo.android.robospice.request.SpiceRequest;

/**
 * Despite the name, this returns the vehicle diagnostics stored for a vehicle.
 */
public class EventsRequest extends SpiceRequest<VehicleDiagnosticsResponse> {

    /**
     * Vehicle whose diagnostics are read; fixed at construction.
     */
    private final long vehicleId;

    public EventsRequest(long vehicleId) {
        super(VehicleDiagnosticsResponse.class);
        this.vehicleId = vehicleId;
    }

    /**
     * Runs when RoboSpice executes the request, and any exception from the database call
     * propagates out as a request failure.
     */
    @Override
    public VehicleDiagnosticsResponse loadDataFromNetwork() throws Exception {

        VehicleDiagnosticsResponse vehicleDiagnosticsResponse = new VehicleDiagnosticsResponse();
        vehicleDiagnosticsResponse.setDiagnostics(UBIApplication.getDatabase().getVehicleDiagnostics(vehicleId));

        return vehicleDiagnosticsResponse;
    }


}
