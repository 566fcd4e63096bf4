/*
 * Parses a trip list, and falls back to one trip's detail when the list is empty.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.Trip;

import java.util.ArrayList;

public class TripsResponse extends BaseResponse {

    private ArrayList<Trip> trips;
    private Trip trip;

    /**
     * trip is parsed only when the list is empty. Otherwise it keeps its earlier value.
     */
    public void parse(String json) throws Exception {
        trips = Trip.parseTrips(json);
        if (trips.isEmpty()) {
            trip = Trip.parseTripDetail(json);
        }
    }

    public ArrayList<Trip> getTrips() {
        return trips;
    }

    public void setTrips(ArrayList<Trip> trips) {
        this.trips = trips;
    }

    public void setTrip(Trip trip) {
        this.trip = trip;
    }

    public Trip getTrip() {
        return trip;
    }
}
