/*
 * Fetches a JSON reply from the driving status channel URL and stores its auth key and channel
 * name in shared preferences. parseResponse keeps the parsed object in a field and returns its
 * status string as the request result, and handleResult then reads both keys from that field.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class AuthKeyRequest extends TextRequest {

    public AuthKeyRequest() {
        super(String.class);
    }

    @Override
    String requestUrl() {
        return ApiUrls.drivingStatusChannelUrl();
    }

    @Override
    void configure(HttpsURLConnection conn) {
    }

    @Override
    Object parseStream(InputStream stream) throws Exception {
        return parseResponse(stream);
    }

    /**
     * Filled by parseResponse before NetworkRequest calls handleResult, which depends on it.
     */
    private JSONObject response;

    String parseResponse(InputStream is) throws Exception {
        String responseString = readBody(is);
        response = new JSONObject(responseString);
        return response.optString("status");
    }

    /** Runs for a 2xx reply only, so an error reply leaves the stored keys as they were. */
    @Override
    void handleResult(Object status) {
        // A missing key yields an empty string from optString, and that overwrites the stored
        // value.
        String authKey = response.optString("auth_key");
        UBIApplication.getPreferences().edit().putString("driving_status_auth_key", authKey).apply();
        String channelName = response.optString("channel_name");
        UBIApplication.getPreferences().edit().putString("channel_name", channelName).apply();
    }

}
