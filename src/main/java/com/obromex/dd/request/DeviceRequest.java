/*
 * Serves one trip trending record through a RoboSpice request whose work is a local database read
 * rather than a network call.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.responses.TripTrendingResponse;
import com.octo.android.robospice.request.SpiceRequest;

/**
 * Wraps the trending data stored for one trip trending id in a TripTrendingResponse.
 */
public class DeviceRequest extends SpiceRequest<TripTrendingResponse> {

    /**
     * Key passed unchanged to getTripTrending when the request runs.
     */
    private final long trendingId;

    public DeviceRequest(long trendingId) {
        super(TripTrendingResponse.class);
        this.trendingId = trendingId;
    }

    @Override
    public TripTrendingResponse loadDataFromNetwork() throws Exception {

        TripTrendingResponse tripTrendingResponse = new TripTrendingResponse();
        // The lookup result is set on a fresh response without any check here.
        tripTrendingResponse.setTripTrending(UBIApplication.getDatabase().getTripTrending(trendingId));

        return tripTrendingResponse;
    }


}
