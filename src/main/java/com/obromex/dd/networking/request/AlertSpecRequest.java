/*
 * Fetches the alert spec for one trip of a vehicle and stores it in the local database.
 * parseStream reads the body into an AlertsResponse built with the vehicle name and the context.
 * The onSuccess override passes that response to saveSpec, which writes its alert under vehicleId.
 * The trip id only shapes the URL.
 */
package com.obromex.dd.networking.request;

import android.content.Context;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.model.AlertsSpec;
import com.obromex.dd.networking.responses.AlertsResponse;
import com.obromex.dd.networking.responses.BaseResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class AlertSpecRequest extends HttpsGetRequest {

    private final long vehicleId;
    /**
     * Used only in url(); the saved spec is keyed by vehicleId alone.
     */
    private final long tripId;
    private String cachedUrl = "";
    private String vehicleName = "";
    private Context appContext;

    @Override
    BaseResponse parseStream(InputStream stream) throws Exception {
        return parseResponse(stream);
    }

    @Override
    protected void onSuccess(BaseResponse response) {
        saveSpec((AlertsResponse) response);
    }

    public AlertSpecRequest(long vehicleId, long tripId, String vehicleName, Context appContext) {
        super(AlertsResponse.class);
        this.vehicleId = vehicleId;
        this.tripId = tripId;
        this.vehicleName = vehicleName;
        this.appContext = appContext;
    }

    @Override
    String url() {
        cachedUrl = ApiUrls.tripAlertsUrl(vehicleId, tripId);
        return cachedUrl;
    }

    @Override
    void configure(HttpsURLConnection conn) {
    }

    AlertsResponse parseResponse(InputStream is) throws Exception {
        String responseString = readText(is);
        AlertsResponse response = new AlertsResponse(vehicleName, appContext);
        response.parse(responseString);
        return response;
    }

    /**
     * Stores the value of getAlert() under vehicleId, and the database call receives it even when
     * it is null.
     */
    protected void saveSpec(AlertsResponse response) {
        AlertsSpec alert = response.getAlert();
        UBIApplication.getDatabase().saveAlertSpec(alert, vehicleId);
        System.out.println("alerts saved");
    }

}
