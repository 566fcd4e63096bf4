/*
 * Sends a POST with no body to the address from ApiUrls.resendCompleteEmailUrl() and turns the
 * reply into a Boolean read from its "status" field. handleResult passes that Boolean to the
 * onStatusChecked hook.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class CheckStatusRequest extends PostRequest<Boolean> {

    public CheckStatusRequest() {
        super(Boolean.class);
    }

    @Override
    void configureConnection(HttpURLConnection connection) {}

    @Override
    void writeBody(OutputStream out) {}

    private String url = "";
    @Override
    String prepare() {
        url = ApiUrls.resendCompleteEmailUrl();
        return url;
    }

    @Override
    Boolean parseStream(InputStream stream) throws Exception {
        return parseStatus(stream);
    }

    Boolean parseStatus(InputStream stream) throws Exception {
        String body = readBody(stream);
        JsonPayload json = new JsonPayload(body);
        // optString gives an empty string when the key is absent, so {"status":"success"} yields
        // true, while a missing or different status yields false rather than throwing.
        return json.optString("status").equals("success");
    }

    protected void onStatusChecked(Boolean result) {}

    @Override
    protected void handleResult(Boolean result) {
        onStatusChecked(result);
    }
}
