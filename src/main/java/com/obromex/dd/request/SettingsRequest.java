/*
 * Runs a local database read for a vehicle's trip trendings through RoboSpice and hands the list
 * back in a TripTrendingListResponse.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.responses.TripTrendingListResponse;
import com.octo.android.robospice.request.SpiceRequest;

/**
 * Despite the name, this returns the list of trip trendings for the given vehicle.
 */
public class SettingsRequest extends SpiceRequest<TripTrendingListResponse> {

    /**
     * Vehicle key forwarded to getTripTrendings; set once in the constructor.
     */
    private final long vehicleId;

    public SettingsRequest(long vehicleId) {
        super(TripTrendingListResponse.class);
        this.vehicleId = vehicleId;
    }

    @Override
    public TripTrendingListResponse loadDataFromNetwork() throws Exception {

        TripTrendingListResponse tripTrendingListResponse = new TripTrendingListResponse();
        // The list is set on a new response each run, so repeated executions never share a
        // response object.
        tripTrendingListResponse.setTripTrendings(UBIApplication.getDatabase().getTripTrendings(vehicleId));

        return tripTrendingListResponse;
    }


}
