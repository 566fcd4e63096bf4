/*
 * Despite its name, builds a trip statistics response for a vehicle from the local database,
 * nesting the statistics in a wrapper that also carries a status string, and returns it via
 * RoboSpice.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.responses.TripStatisticsResponse;
import com.octo.android.robospice.request.SpiceRequest;

public class VehicleStatusRequest extends SpiceRequest<TripStatisticsResponse> {

    private final long vehicleId;

    public VehicleStatusRequest(long vehicleId) {
        super(TripStatisticsResponse.class);
        this.vehicleId = vehicleId;
    }

    @Override
    public TripStatisticsResponse loadDataFromNetwork() throws Exception {

        TripStatisticsResponse tripStatisticsResponse = new TripStatisticsResponse();
        TripStatisticsResponse.TripStatisticsWrapper tripStatisticsWrapper = new TripStatisticsResponse.TripStatisticsWrapper();
        // The status is set to "success" before and independently of the statistics lookup,
        // whatever that lookup returns.
        tripStatisticsWrapper.setStatus("success");
        tripStatisticsWrapper.setStatistics(UBIApplication.getDatabase().getTripStatistics(vehicleId));

        tripStatisticsResponse.setTripStatistics(tripStatisticsWrapper);

        return tripStatisticsResponse;
    }


}
