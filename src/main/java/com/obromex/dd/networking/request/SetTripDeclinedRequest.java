/*
 * Sends {"declined": true|false} with PUT to ApiUrls.declinedTripUrl and keeps the raw reply text
 * as its String result. handleResult then records the same declined flag for the trip and vehicle
 * in the local database. It uses the constructor's values rather than anything in the reply.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.ubi.utils.Logger;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SetTripDeclinedRequest extends PutRequest<String> {
    private final boolean declined;
    private final long tripId;
    private final long vehicleId;

    public SetTripDeclinedRequest(boolean declined, long tripId, long vehicleId) {
        super(String.class);
        this.declined = declined;
        this.tripId = tripId;
        this.vehicleId = vehicleId;
    }

    @Override
    void configureConnection(HttpURLConnection connection) {}

    @Override
    void writeBody(OutputStream out) {
        try {
            DataOutputStream data = new DataOutputStream(out);
            JSONObject json = new JsonPayload();
            json.put("declined", declined);
            Logger.log(url, json);
            // The declined flag serializes as the bare literal true or false, so every char fits
            // in the single byte writeBytes writes.
            data.writeBytes(json.toString());

            data.flush();
            data.close();
        } catch (Exception e) { }
    }

    private String url = "";
    @Override
    String prepare() {
        // The URL call takes vehicleId before tripId, the reverse of the constructor's order.
        url = ApiUrls.declinedTripUrl(vehicleId, tripId);
        return url;
    }

    @Override
    String parseStream(InputStream stream) throws Exception {
        return parseString(stream);
    }

    String parseString(InputStream stream) throws Exception {
        return readBody(stream);
    }

    @Override
    protected void handleResult(String result) {
        notifyDeclined(result);
    }

    protected void notifyDeclined(String result) {
        // The result string is ignored, so the database update happens whenever handleResult is
        // called, whatever the reply body says.
        UBIApplication.getDatabase().setTripDeclined(declined, tripId, vehicleId);
    }
}
