package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.responses.TripTrendingResponse;
import com.octo.android.robospice.request.SpiceRequest;

/**
 * Wraps the trending data stored for one device id in a TripTrendingResponse.
 */
public class DeviceRequest extends SpiceRequest<TripTrendingResponse> {

    private final long deviceId;

    public DeviceRequest(long deviceId) {
        super(TripTrendingResponse.class);
        this.deviceId = deviceId;
    }

    @Override
    public TripTrendingResponse loadDataFromNetwork() throws Exception {

        TripTrendingResponse tripTrendingResponse = new TripTrendingResponse();
        tripTrendingResponse.setTripTrending(UBIApplication.getDatabase().getTripTrending(deviceId));

        return tripTrendingResponse;
    }


}
