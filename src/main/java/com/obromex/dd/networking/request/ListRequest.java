/*
 * Fetches the full vehicle list with an HTTPS GET to ApiUrls.vehiclesUrl() and parses it into a
 * VehiclesResponse. On success it passes the vehicles to the app database through onResult.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.VehiclesResponse;

import java.io.InputStream;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class ListRequest extends HttpsGetRequest {
    private String body = "";

    @Override
    BaseResponse parseStream(InputStream inputStream) throws Exception {
        return parseResponse(inputStream);
    }

    @Override
    protected void onSuccess(BaseResponse response) {
        // The cast relies on parseStream only ever producing a VehiclesResponse.
        onResult((VehiclesResponse) response);
    }

    public ListRequest() {
        super(VehiclesResponse.class);
    }

    @Override
    void configure(HttpsURLConnection urlConnection) {
    }

    @Override
    String url() {
        body = ApiUrls.vehiclesUrl();
        return body;
    }

    VehiclesResponse parseResponse(InputStream inputStream) throws Exception {
        VehiclesResponse res = new VehiclesResponse();
        res.parse(readText(inputStream));
        return res;
    }
    /**
     * The raw List cast lets the result of getVehicles go to saveVehicles without matching element
     * types. Being protected, this method can be overridden.
     */
    protected void onResult(VehiclesResponse response) {
        UBIApplication.getDatabase().saveVehicles((List) response.getVehicles());
    }
}
