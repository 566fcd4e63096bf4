/*
 * Sets a trip category by POSTing {"trip_category_id": id} to ApiUrls.setTripCategoryUrl(userId,
 * vehicleId) and parsing the reply into a TripCategoriesResponse. buildUrl runs before writeBody
 * in createConnection, so the url field is filled by the time the body is logged. onSuccess hands
 * the parsed response to onTripCategorySet, which does nothing unless a subclass overrides it.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.responses.TripCategoriesResponse;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.ubi.utils.Logger;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SetTripCategoryRequest extends PostPathRequest<TripCategoriesResponse> {
    private final long userId;
    private final long vehicleId;
    private final int tripCategoryId;

    public SetTripCategoryRequest(long userId, long vehicleId, int tripCategoryId) {
        super(TripCategoriesResponse.class);
        this.userId = userId;
        this.vehicleId = vehicleId;
        this.tripCategoryId = tripCategoryId;
    }

    @Override
    void configureConnection(HttpURLConnection connection) {}

    @Override
    void writeBody(OutputStream out) {
        try {
            DataOutputStream data = new DataOutputStream(out);
            JSONObject json = new JsonPayload();
            json.put("trip_category_id", tripCategoryId);
            Logger.log(url, json);
            // writeBytes writes one byte per char, and this body holds only a number and ASCII
            // JSON text, for example {"trip_category_id":3}.
            data.writeBytes(json.toString());

            // Any exception while building or writing the body is caught below and not rethrown,
            // so createConnection still returns the connection.
            data.flush();
            data.close();
        } catch (Exception e) { }
    }

    private String url = "";
    @Override
    String buildUrl() {
        url = ApiUrls.setTripCategoryUrl(userId, vehicleId);
        return url;
    }

    @Override
    TripCategoriesResponse parseStream(InputStream stream) throws Exception {
        return parseCategory(stream);
    }

    TripCategoriesResponse parseCategory(InputStream stream) throws Exception {
        String body = readText(stream);
        TripCategoriesResponse response = new TripCategoriesResponse();
        response.parse(body);
        return response;
    }

    @Override
    protected void onSuccess(TripCategoriesResponse result) {
        TripCategoriesResponse response = (TripCategoriesResponse)result;
        onTripCategorySet(response);
    }

    protected void onTripCategorySet(TripCategoriesResponse response) {

    }
}
