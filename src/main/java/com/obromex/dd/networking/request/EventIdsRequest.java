/*
 * Syncs a vehicle's trip list from the server into the local database. The reply is parsed into a
 * DriverResponse, and the onSuccess override calls saveEventIds. That method first runs the
 * superclass onSuccess. It then passes the reply's trip ids to deleteVehiclesNotIn, saves each
 * trip with saveTripTag, and finally swaps the response's items for what the database returns.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.model.Trip2;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.DriverResponse;
import com.obromex.ubi.database.UbiDatabase;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class EventIdsRequest extends HttpsGetRequest {

    private final long vehicleId;

    @Override
    BaseResponse parseStream(InputStream stream) throws Exception {
        return parseResponse(stream);
    }

    @Override
    public void onSuccess(BaseResponse response) {
        saveEventIds((DriverResponse)response);
    }

    public EventIdsRequest(long vehicleId) {
        super(DriverResponse.class);
        this.vehicleId = vehicleId;
    }

    @Override
    String url() {
        return ApiUrls.significantTripsUrl(vehicleId);
    }

    @Override
    void configure(HttpsURLConnection conn) {
    }

    DriverResponse parseResponse(InputStream is) throws Exception {
        String responseString = readText(is);
        DriverResponse response = new DriverResponse();
        response.parse(responseString);
        return response;
    }

    public void saveEventIds(DriverResponse response) {
        super.onSuccess(response);
        if (response.getDriver() != null) {
            try {
                List<Trip2> trips = response.getDriver().getItems();
                UbiDatabase db = UBIApplication.getDatabase();
                // Runs before the save loop even when trips is null or empty, and then it receives
                // an empty id list. With trips 4 and 9 in the reply, the list passed is [4, 9].
                db.deleteVehiclesNotIn(vehicleId, toIdList(trips));
                if (trips != null && trips.size() > 0) {
                    for (Trip2 trip : trips) {
                        db.saveTripTag(vehicleId, trip);
                    }
                }
                // The caller then sees the database's list for vehicleId rather than the raw
                // server items.
                response.getDriver().setItems(db.getVehicleAlertSpecs(vehicleId));
            } catch (Exception e) {
                // Any failure in the sync is printed, and onSuccess does not rethrow it.
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects getId() of each trip in order; a null list gives an empty list, never null.
     */
    private List<Integer> toIdList(List<Trip2> trips) {
        List<Integer> ids = new ArrayList<>();
        if (trips != null) {
            for (Trip2 trip : trips) {
                ids.add(trip.getId());
            }
        }
        return ids;
    }

}
