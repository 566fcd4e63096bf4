package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.responses.VinInfoResponse;
import com.octo.android.robospice.request.SpiceRequest;

/**
 * Despite its name, this looks up VIN info by vehicle id in the local database and returns a
 * VinInfoResponse; nothing is fetched from the network.
 */
public class DriverRequest extends SpiceRequest {

    private final long vehicleId;

    public DriverRequest(long vehicleId) {
        super(VinInfoResponse.class);
        this.vehicleId = vehicleId;
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return execute();
    }

    public VinInfoResponse execute() throws Exception {
        VinInfoResponse vinInfoResponse = new VinInfoResponse();

        vinInfoResponse.setVinInfo(UBIApplication.getDatabase().getVinInfo(vehicleId));
        return vinInfoResponse;
    }
}
