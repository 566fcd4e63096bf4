/*
 * Fetches the document at ApiUrls.currentTosUrl() and parses it into a SettingsResponse.
 * HttpsGetRequest builds the GET connection from url(), and parseStream hands the body to
 * parseResponse. This class has no onSuccess override, so it stores nothing locally.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.SettingsResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class ConfigRequest extends HttpsGetRequest {

    private String cachedUrl = "";

    @Override
    BaseResponse parseStream(InputStream stream) throws Exception {
        return parseResponse(stream);
    }

    public ConfigRequest() {
        super(SettingsResponse.class);
    }

    @Override
    String url() {
        // Recomputed on each call, so the URL follows whatever ApiUrls returns at connect time.
        cachedUrl = ApiUrls.currentTosUrl();
        return cachedUrl;
    }

    @Override
    void configure(HttpsURLConnection conn) {
    }

    /**
     * Here readText may return null for a non-2xx response with no error body, and parse receives
     * that value.
     */
    SettingsResponse parseResponse(InputStream is) throws Exception {
        String responseString = readText(is);
        SettingsResponse response = new SettingsResponse();
        response.parse(responseString);
        return response;
    }

}
