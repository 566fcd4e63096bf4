/*
 * Downloads a page of alerts for a vehicle and stores them in the local database. url() builds the
 * address from the vehicle id, the since value and the limit, while filter goes only to the
 * AlertsResponse constructor during parsing. The onSuccess override hands the parsed response to
 * saveAlerts, which writes the alert list under vehicleId.
 */
package com.obromex.dd.networking.request;

import android.content.Context;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.AlertsResponse;
import com.obromex.dd.networking.responses.BaseResponse;

import java.io.InputStream;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class AlertsSaveRequest extends HttpsGetRequest {

    private final long vehicleId;
    private final String since;
    private final int limit;
    /**
     * Not part of the URL; it is passed to AlertsResponse as its first constructor argument.
     */
    private final String filter;
    private String cachedUrl = "";
    private Context appContext;

    @Override
    BaseResponse parseStream(InputStream stream) throws Exception {
        return parseResponse(stream);
    }

    @Override
    protected void onSuccess(BaseResponse response) {
        saveAlerts((AlertsResponse) response);
    }

    public AlertsSaveRequest(long vehicleId, String since, int limit, String filter, Context appContext) {
        super(AlertsResponse.class);
        this.vehicleId = vehicleId;
        this.since = since;
        this.limit = limit;
        this.filter = filter;
        this.appContext = appContext;
    }

    @Override
    String url() {
        cachedUrl = ApiUrls.alertsUrl(vehicleId, since, limit);
        return cachedUrl;
    }

    @Override
    void configure(HttpsURLConnection conn) {
    }

    AlertsResponse parseResponse(InputStream is) throws Exception {
        String responseString = readText(is);
        AlertsResponse response = new AlertsResponse(filter, appContext);
        response.parse(responseString);
        return response;
    }

    protected void saveAlerts(AlertsResponse response) {
        List alerts = response.getAlerts();
        // A null or empty list makes no database call, so this method leaves alerts already stored
        // for the vehicle alone.
        if (alerts != null && alerts.size() > 0) {
            UBIApplication.getDatabase().saveAlertSpecs(alerts, vehicleId);
            System.out.println("alerts saved");
        } else {
            System.out.println("NO alerts saved");
        }
    }

}
