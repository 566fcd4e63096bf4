/*
 * Reads a single trip by id from the app database and returns it in a TripsResponse through
 * RoboSpice.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.responses.TripsResponse;
import com.octo.android.robospice.request.SpiceRequest;

public class TripRequest extends SpiceRequest<TripsResponse> {

    private final long tripId;


    public TripRequest(long tripId) {
        super(TripsResponse.class);
        this.tripId = tripId;
    }

    @Override
    public TripsResponse loadDataFromNetwork() throws Exception {

        TripsResponse tripsResponse = new TripsResponse();
        // Fills the single-trip setter, while TripsByDateRequest fills the same response type
        // through setTrips.
        tripsResponse.setTrip(UBIApplication.getDatabase().getTrip(tripId));

        return tripsResponse;
    }


}
