package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.responses.VehicleDiagnosticsResponse;
import com.octo.android.robospice.request.SpiceRequest;

/**
 * Despite the name, this returns the vehicle diagnostics stored for a device key.
 */
public class EventsRequest extends SpiceRequest<VehicleDiagnosticsResponse> {

    private final long deviceKey;

    public EventsRequest(long deviceKey) {
        super(VehicleDiagnosticsResponse.class);
        this.deviceKey = deviceKey;
    }

    @Override
    public VehicleDiagnosticsResponse loadDataFromNetwork() throws Exception {

        VehicleDiagnosticsResponse vehicleDiagnosticsResponse = new VehicleDiagnosticsResponse();
        vehicleDiagnosticsResponse.setDiagnostics(UBIApplication.getDatabase().getVehicleDiagnostics(deviceKey));

        return vehicleDiagnosticsResponse;
    }


}
