package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.ServerCheckResponse;
import com.obromex.ubi.utils.DeviceUtils;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class FetchTripsRequest extends HttpsGetRequest<ServerCheckResponse> {
    private final String userId;

    public FetchTripsRequest(String userId) {
        super(ServerCheckResponse.class);
        this.userId = userId;
    }

    @Override
    void configure(HttpsURLConnection connection) {}

    @Override
    ServerCheckResponse parseStream(InputStream stream) throws Exception {
        return parseTrips(stream);
    }

    private String url = "";
    @Override
    String url() {
        url = ApiUrls.infoUrl(userId);
        return url;
    }

    ServerCheckResponse parseTrips(InputStream stream) throws Exception {
        ServerCheckResponse response = new ServerCheckResponse();
        response.parse(readText(stream));
        return response;
    }

    @Override
    protected void onSuccess(ServerCheckResponse result) {
        onTripsLoaded((ServerCheckResponse) result);
    }

    protected void onTripsLoaded(ServerCheckResponse result) {
        // Saves the vehicles only when the list is non-empty, so an empty reply leaves earlier ones
        // in place.
        if (result.getServerCheck().getVehicles().size() != 0) {
            UBIApplication.getDatabase().saveVehicles(result.getServerCheck().getVehicles());
        }

        // The vehicle groups are stored on every success, whether or not there are vehicles.
        UBIApplication.getDatabase().saveVehicleGroups(result.getServerCheck().getVehicleGroups(), true);

        // Any device entry starts the device update handling, whatever its contents.
        if(result.getServerCheck().getDeviceSpec() != null){
            DeviceUtils.handleUpdate(UBIApplication.getAppContext());
        }
    }
}
