/*
 * Downloads a score profile for a vehicle and saves it in the local database. The body is parsed
 * into a ProfileResponse, and the onSuccess override passes it to saveVehicleSettings, which
 * writes the profile under vehicleId.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.ProfileResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class VehicleSettingsRequest extends HttpsGetRequest {

    private final long vehicleId;
    private String cachedUrl = "";

    @Override
    BaseResponse parseStream(InputStream stream) throws Exception {
        return parseResponse(stream);
    }

    @Override
    protected void onSuccess(BaseResponse response) {
        saveVehicleSettings((ProfileResponse) response);
    }

    public VehicleSettingsRequest(long vehicleId) {
        super(ProfileResponse.class);
        this.vehicleId = vehicleId;
    }

    @Override
    String url() {
        // The same vehicleId shapes the URL and keys the saved score.
        cachedUrl = ApiUrls.modusScoreUrl(vehicleId);
        return cachedUrl;
    }

    @Override
    void configure(HttpsURLConnection conn) {
    }

    ProfileResponse parseResponse(InputStream is) throws Exception {
        String responseString = readText(is);
        ProfileResponse response = new ProfileResponse();
        response.parse(responseString);
        return response;
    }

    protected void saveVehicleSettings(ProfileResponse response) {
        // A reply without a profile makes no saveScore call, so this method leaves any stored
        // score alone.
        if (response.getProfile() != null) {
            UBIApplication.getDatabase().saveScore(vehicleId, response.getProfile());
        }
    }

}
