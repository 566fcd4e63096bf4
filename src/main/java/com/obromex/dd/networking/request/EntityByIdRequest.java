/*
 * Fetches one vehicle by id with an HTTPS GET to ApiUrls.vehicleUrl(id) and parses the reply into
 * a VehicleResponse. On success it stores that vehicle in the app database through onResult.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.VehicleResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class EntityByIdRequest extends HttpsGetRequest {
    private final long id;
    private String body = "";

    @Override
    BaseResponse parseStream(InputStream inputStream) throws Exception {
        return parseResponse(inputStream);
    }

    @Override
    protected void onSuccess(BaseResponse response) {
        // The cast holds because parseStream only returns the VehicleResponse built by
        // parseResponse.
        onResult((VehicleResponse) response);
    }

    public EntityByIdRequest(long id) {
        super(VehicleResponse.class);
        this.id = id;
    }

    @Override
    void configure(HttpsURLConnection urlConnection) {
    }

    @Override
    String url() {
        body = ApiUrls.vehicleUrl(id);
        return body;
    }

    VehicleResponse parseResponse(InputStream inputStream) throws Exception {
        VehicleResponse res = new VehicleResponse();
        res.parse(readText(inputStream));
        return res;
    }

    /**
     * Being protected, this can be overridden by subclasses. By default it saves
     * response.getVehicle() through UBIApplication.getDatabase().saveVehicle.
     */
    protected void onResult(VehicleResponse response) {
        UBIApplication.getDatabase().saveVehicle(response.getVehicle());
    }
}
