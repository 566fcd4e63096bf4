/*
 * A RoboSpice request that writes a trip to the database under a vehicle id and returns "success".
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Trip;
import com.octo.android.robospice.request.SpiceRequest;

public class SaveTripRequest extends SpiceRequest {

    private final Trip trip;
    private final long vehicleId;

    public SaveTripRequest(Trip trip, long vehicleId) {
        super(String.class);
        this.trip = trip;
        this.vehicleId = vehicleId;
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return execute();
    }

    public String execute() throws Exception {
        // Any database error propagates, so "success" is returned only after the save completes.
        UBIApplication.getDatabase().saveTrip(vehicleId, trip);
        return "success";
    }
}
