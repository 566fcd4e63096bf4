/*
 * Fetches data for a range between two ids and parses it into an AccountResponse. url() passes
 * startId and endId to ApiUrls.tripNoteUrl in that order. There is no onSuccess override, so this
 * class stores nothing.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.AccountResponse;
import com.obromex.dd.networking.responses.BaseResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class RangeRequest extends HttpsGetRequest {

    private long startId;
    private long endId;
    private String cachedUrl = "";

    @Override
    BaseResponse parseStream(InputStream stream) throws Exception {
        return parseResponse(stream);
    }

    /**
     * Both ids are only copied here, with no check that startId is at most endId.
     */
    public RangeRequest(long startId, long endId) {
        super(AccountResponse.class);
        this.startId = startId;
        this.endId = endId;
    }

    @Override
    String url() {
        cachedUrl = ApiUrls.tripNoteUrl(startId, endId);
        return cachedUrl;
    }

    @Override
    void configure(HttpsURLConnection conn) {
    }

    AccountResponse parseResponse(InputStream is) throws Exception {
        String responseString = readText(is);
        AccountResponse response = new AccountResponse();
        response.parse(responseString);
        return response;
    }

}
