/*
 * Sends a POST with no body to the URL from ApiUrls.alertsViewAllUrl(id) and wraps the reply text,
 * unparsed, in a ResponseWithText. The body field only keeps the URL that buildUrl last built.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.ResponseWithText;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class DetailRequest extends PostPathRequest {
    private final long id;
    private String body = "";

    @Override
    BaseResponse parseStream(InputStream inputStream) throws Exception {
        return parseResponse(inputStream);
    }

    public DetailRequest(long id) {
        super(ResponseWithText.class);
        this.id = id;
    }

    @Override
    void writeBody(OutputStream outputStream) {
    }

    @Override
    void configureConnection(HttpURLConnection urlConnection) {
    }

    @Override
    String buildUrl() {
        body = ApiUrls.alertsViewAllUrl(id);
        return body;
    }

    /**
     * Nothing is parsed here. The whole stream is read as text and stored as is through setText.
     */
    ResponseWithText parseResponse(InputStream inputStream) throws Exception {
        ResponseWithText res = new ResponseWithText();
        res.setText(readText(inputStream));
        return res;
    }
}
