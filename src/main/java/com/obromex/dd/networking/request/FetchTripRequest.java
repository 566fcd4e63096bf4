/*
 * Requests the address ApiUrls.tripNoteUrl builds from a vehicle id and a trip id, relying on the
 * BaseDeleteEntityRequest base for the HTTP side. It parses the reply text into an
 * AccountResponse. No extra connection settings are added and no success hook is overridden here.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.AccountResponse;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class FetchTripRequest extends BaseDeleteEntityRequest<AccountResponse> {
    private final long vehicleId;
    private final long tripId;

    public FetchTripRequest(long vehicleId, long tripId) {
        super(AccountResponse.class);
        this.vehicleId = vehicleId;
        this.tripId = tripId;
    }

    @Override
    void configureConnection(HttpURLConnection connection) {}

    @Override
    AccountResponse parseStream(InputStream stream) throws Exception {
        return parseTrip(stream);
    }

    private String url = "";
    @Override
    String buildUrl() {
        url = ApiUrls.tripNoteUrl(vehicleId, tripId);
        return url;
    }

    AccountResponse parseTrip(InputStream stream) throws Exception {
        String body = readText(stream);
        AccountResponse response = new AccountResponse();
        response.parse(body);
        return response;
    }
}
