/*
 * Downloads maintenance records for a vehicle and writes them to the local database. url() is
 * built from vehicleId, and the body is parsed into a MaintenanceResponse. The onSuccess override
 * passes that response to saveVehicle, which stores the list under the same vehicleId.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.MaintenanceResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class VehicleRequest extends HttpsGetRequest {

    private final long vehicleId;
    private String cachedUrl = "";

    @Override
    BaseResponse parseStream(InputStream stream) throws Exception {
        return parseResponse(stream);
    }

    @Override
    protected void onSuccess(BaseResponse response) {
        saveVehicle((MaintenanceResponse) response);
    }

    public VehicleRequest(long vehicleId) {
        super(MaintenanceResponse.class);
        this.vehicleId = vehicleId;
    }

    @Override
    String url() {
        cachedUrl = ApiUrls.maintenancesUrl(vehicleId);
        return cachedUrl;
    }

    @Override
    void configure(HttpsURLConnection conn) {
    }

    MaintenanceResponse parseResponse(InputStream is) throws Exception {
        String responseString = readText(is);
        MaintenanceResponse response = new MaintenanceResponse();
        response.parse(responseString);
        return response;
    }

    protected void saveVehicle(MaintenanceResponse response) {
        // The list goes to the database as returned, with true as the third argument; no null or
        // empty check is made here.
        UBIApplication.getDatabase().saveMaintenances(response.getMaintenances(), vehicleId, true);
    }

}
