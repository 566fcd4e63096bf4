/*
 * Downloads the driver record and saves it to preferences. parseStream turns the body into a
 * DriverResponse2, and the onSuccess override passes it to saveDriver, which hands the driver from
 * the response to Driver.saveToPreferences.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.model.Driver;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.DriverResponse2;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class DriverRequest extends HttpsGetRequest {

    private String cachedUrl = "";

    @Override
    BaseResponse parseStream(InputStream stream) throws Exception {
        return parseResponse(stream);
    }

    @Override
    protected void onSuccess(BaseResponse response) {
        saveDriver((DriverResponse2) response);
    }

    public DriverRequest() {
        super(DriverResponse2.class);
    }

    @Override
    String url() {
        // The URL takes no arguments, so every instance requests the same address.
        cachedUrl = ApiUrls.driverUrl();
        return cachedUrl;
    }

    @Override
    void configure(HttpsURLConnection conn) {
    }

    DriverResponse2 parseResponse(InputStream is) throws Exception {
        String responseString = readText(is);
        DriverResponse2 response = new DriverResponse2();
        response.parse(responseString);
        return response;
    }

    /**
     * Whatever getDriver() returns, including null, goes straight to saveToPreferences with no
     * check here.
     */
    protected void saveDriver(DriverResponse2 response) {
        Driver.saveToPreferences(response.getDriver());
    }


}
