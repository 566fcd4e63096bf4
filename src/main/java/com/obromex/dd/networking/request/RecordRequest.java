/*
 * Sends a POST with an empty body to ApiUrls.denyVinCandidateUrl(id) and parses the reply into a
 * SuccessResponse. The id is the only input and appears only in the URL.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.SuccessResponse;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class RecordRequest extends PostPathRequest {
    private long id;

    @Override
    BaseResponse parseStream(InputStream inputStream) throws Exception {
        return parseResponse(inputStream);
    }

    public RecordRequest(long id) {
        super(SuccessResponse.class);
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
        return ApiUrls.denyVinCandidateUrl(id);
    }

    SuccessResponse parseResponse(InputStream inputStream) throws Exception {
        SuccessResponse res = new SuccessResponse();
        res.parse(readText(inputStream));
        return res;
    }
}
