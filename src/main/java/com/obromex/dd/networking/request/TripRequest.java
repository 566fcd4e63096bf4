/*
 * Fetches one trip of a vehicle and stores the trip, its points and its routes in the local
 * database. The reply is parsed into a TripsResponse, and the onSuccess override passes it to
 * saveTrip. When the request is built from a known Trip, that trip is compared with the server
 * copy to decide whether points are rewritten. The id-only constructor leaves it null, so points
 * are always saved.
 */
package com.obromex.dd.networking.request;

import android.text.TextUtils;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.model.Trip;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.TripsResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class TripRequest extends HttpsGetRequest {

    private final long tripId;
    private final Vehicle vehicle;
    private Trip trip;
    private String cachedUrl = "";

    @Override
    BaseResponse parseStream(InputStream stream) throws Exception {
        return parseResponse(stream);
    }

    @Override
    protected void onSuccess(BaseResponse response) {
        saveTrip((TripsResponse) response);
    }

    public TripRequest(Vehicle vehicle, long tripId) {
        super(TripsResponse.class);
        this.vehicle = vehicle;
        this.tripId = tripId;
    }

    public TripRequest(Vehicle vehicle, Trip trip) {
        super(TripsResponse.class);
        this.vehicle = vehicle;
        this.trip = trip;
        this.tripId = trip.getTripId();
    }

    @Override
    String url() {
        cachedUrl = ApiUrls.tripUrl(vehicle.getVehicleId(), tripId);
        return cachedUrl;
    }

    @Override
    void configure(HttpsURLConnection conn) {
    }

    TripsResponse parseResponse(InputStream is) throws Exception {
        String responseString = readText(is);
        TripsResponse response = new TripsResponse();
        response.parse(responseString);
        return response;
    }

    protected void saveTrip(TripsResponse response) {
        // Must not be null, because its methods are called below without a check.
        Trip controlTrip = response.getTrip();

        if (controlTrip.isViewedFirstTime()) {
            // Changes the caller's Vehicle object in place: alerts of 3 become 2, and the vehicle
            // is saved.
            vehicle.setAlerts(vehicle.getAlerts() - 1);
            UBIApplication.getDatabase().saveVehicle(vehicle);
        }

        // Points are kept only when the known trip has the same events and its second event already has a comment
        boolean pointsChanged = !(trip != null && trip.getEvents().equals(controlTrip.getEvents()) &&
                (trip.getEvents().size() <= 2 || !TextUtils.isEmpty(trip.getEvents().get(1).getComment())));
        // Example: a known trip whose five events equal the server's, but whose second event has
        // no comment, still has its points rewritten.
        if (pointsChanged) {
            UBIApplication.getDatabase().savePoints(tripId, controlTrip.getEvents());
        }

        // Points, routes and speeding routes are keyed by the constructor's tripId, while the trip
        // itself is saved under the vehicle id.
        UBIApplication.getDatabase().saveTrip(vehicle.getVehicleId(), controlTrip);

        UBIApplication.getDatabase().saveRoutes(tripId, controlTrip.getRoute());
        UBIApplication.getDatabase().saveSpeedingRoutes(tripId, controlTrip.getSpeedingRoutes());
        UBIApplication.getDatabase().saveSpeedingMonitorRoutes(tripId, controlTrip.getMonitorSpeedingRoutes());
    }

}
