/*
 * Reverse-geocodes a LatLng with an HTTPS GET, writes the resulting full address onto a target
 * object and then persists it. The target is typed Object, and applyResult dispatches on its
 * runtime class. Vehicle, Trip.Event, Trip2 and TripTrending each get their own setter and
 * database call. Any other type gets only the base success handling. For the two trip types,
 * isSecondary picks between two branches.
 */
package com.obromex.dd.networking.request;

import com.google.android.gms.maps.model.LatLng;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.model.Trip;
import com.obromex.dd.networking.model.Trip2;
import com.obromex.dd.networking.model.TripTrending;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.GeocodingResponse;
import com.obromex.ubi.database.UbiDatabase;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class LocationRequest3 extends HttpsGetRequest {
    private LatLng location;
    /**
     * Any object is accepted. Only the four types checked in applyResult get anything beyond the
     * base success handling.
     */
    private Object target;
    private boolean isSecondary;

    @Override
    BaseResponse parseStream(InputStream inputStream) throws Exception {
        return parseResponse(inputStream);
    }

    @Override
    void onSuccess(BaseResponse response) {
        applyResult((GeocodingResponse) response);
    }

    /**
     * isSecondary stays false here, so Trip2 and TripTrending targets take the non-secondary
     * branch.
     */
    public LocationRequest3(LatLng location, Object target) {
        super(GeocodingResponse.class);
        this.location = location;
        this.target = target;
    }

    public LocationRequest3(LatLng location, Object target, boolean isSecondary) {
        super(GeocodingResponse.class);
        this.location = location;
        this.target = target;
        this.isSecondary = isSecondary;
    }

    @Override
    void configure(HttpsURLConnection urlConnection) {
    }

    @Override
    String url() {
        return ApiUrls.reverseGeocodingUrl(location);
    }

    GeocodingResponse parseResponse(InputStream inputStream) throws Exception {
        GeocodingResponse res = new GeocodingResponse();
        res.parse(readText(inputStream));
        return res;
    }

    void applyResult(GeocodingResponse response) {
        // The base success handling runs first, before the target is changed or the database is
        // touched.
        super.onSuccess(response);
        UbiDatabase database = UBIApplication.getDatabase();
        if (target instanceof Vehicle) {
            Vehicle vehicle = (Vehicle) target;
            vehicle.setAddress(response.getFullAddress());
            // updateVehicleAddresses takes an array, so the single vehicle is wrapped in a
            // one-element array.
            database.updateVehicleAddresses(new Vehicle[]{vehicle});
        } else if (target instanceof Trip.Event) {
            Trip.Event event = (Trip.Event) target;
            event.setAddress(response.getFullAddress());
            database.updatePointAddress(event);
        } else if (target instanceof Trip2) {
            Trip2 trip = (Trip2) target;
            // The secondary branch sets the label and saves a tag filter keyed by trip id and
            // address. Otherwise the note is set and the matching tag filter is deleted.
            if (isSecondary) {
                trip.setLabel(response.getFullAddress());
                database.saveTripTagFilter(trip.getId(), response.getFullAddress());
            } else {
                trip.setNote(response.getFullAddress());
                database.deleteTripTagFilter(trip.getId(), response.getFullAddress());
            }
        } else if (target instanceof TripTrending) {
            TripTrending trip = (TripTrending) target;
            // Same split as for Trip2, keyed by getTrendingId. The secondary branch fills the
            // start address and saves a filter; otherwise the end address is filled and the filter
            // is deleted.
            if (isSecondary) {
                trip.setStartAddress(response.getFullAddress());
                database.saveTripTagFilter(trip.getTrendingId(), response.getFullAddress());
            } else {
                trip.setEndAddress(response.getFullAddress());
                database.deleteTripTagFilter(trip.getTrendingId(), response.getFullAddress());
            }
        }
    }
}
