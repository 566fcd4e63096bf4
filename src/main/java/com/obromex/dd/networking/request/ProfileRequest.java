/*
 * Fetches the driver's notification settings and writes them to the local database. The body is
 * parsed into a DriverNotificationsResponse, and the onSuccess override passes it to saveProfile,
 * which stores its settings list.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.DriverNotificationsResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class ProfileRequest extends HttpsGetRequest {

    private String cachedUrl = "";

    @Override
    BaseResponse parseStream(InputStream stream) throws Exception {
        return parseResponse(stream);
    }

    @Override
    protected void onSuccess(BaseResponse response) {
        saveProfile((DriverNotificationsResponse) response);
    }

    public ProfileRequest() {
        super(DriverNotificationsResponse.class);
    }

    @Override
    String url() {
        // Built from ApiUrls with no arguments, so each instance requests the same address.
        cachedUrl = ApiUrls.driverNotificationsUrl();
        return cachedUrl;
    }

    @Override
    void configure(HttpsURLConnection conn) {
    }

    DriverNotificationsResponse parseResponse(InputStream is) throws Exception {
        String responseString = readText(is);
        DriverNotificationsResponse response = new DriverNotificationsResponse();
        response.parse(responseString);
        return response;
    }

    /**
     * The list goes to the database as returned, with true as the second argument; this method
     * adds no null or empty check.
     */
    protected void saveProfile(DriverNotificationsResponse response) {
        UBIApplication.getDatabase().saveDriverNotificationSettings(response.getNotificationSettingsList(), true);
    }

}
