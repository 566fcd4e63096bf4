/*
 * Queries the app database for a user's trips over a span of days from a start date, with flags
 * for closed and deleted trips, and returns them in a TripsResponse via RoboSpice.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.responses.TripsResponse;
import com.octo.android.robospice.request.SpiceRequest;

import java.util.Date;

public class TripsByDateRequest extends SpiceRequest<TripsResponse> {

    /**
     * The Date is kept by reference, so changing the caller's Date object before execution changes
     * the query.
     */
    private final Date startDate;
    private final int dayCount;
    private final long userId;
    private final boolean includeClosed;
    private final boolean includeDeleted;

    public TripsByDateRequest(Date startDate, int dayCount, long userId, boolean includeClosed, boolean includeDeleted) {
        super(TripsResponse.class);
        this.startDate = startDate;
        this.dayCount = dayCount;
        this.userId = userId;
        this.includeClosed = includeClosed;
        this.includeDeleted = includeDeleted;
    }

    @Override
    public TripsResponse loadDataFromNetwork() throws Exception {

        TripsResponse tripsResponse = new TripsResponse();
        // All five values pass straight to getTrips in constructor order; how the span and flags
        // filter is decided there.
        tripsResponse.setTrips(UBIApplication.getDatabase().getTrips(startDate, dayCount, userId, includeClosed, includeDeleted));

        return tripsResponse;
    }


}
