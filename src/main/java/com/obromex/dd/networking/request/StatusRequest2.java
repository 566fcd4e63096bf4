/*
 * Fetches the limits for one vehicle id from ApiUrls.vehicleLimitsUrl over HTTPS GET and reads the
 * body into a BoundariesResponse. The path taken depends on whether the body text mentions
 * "success".
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.BoundariesResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class StatusRequest2 extends HttpsGetRequest {
    private String url = "";
    private final long id;

    public StatusRequest2(long id) {
        super(BoundariesResponse.class);
        this.id = id;
    }

    @Override
    String url() {
        url = ApiUrls.vehicleLimitsUrl(id);
        return url;
    }

    @Override
    void configure(HttpsURLConnection request) {

    }

    @Override
    BaseResponse parseStream(InputStream stream) throws Exception {
        return readStatus(stream);
    }

    /**
     * Uses a plain substring test. A body like {"success":true} goes through parse. A body like
     * {"error":"x"} goes through parseWithStatus with 404, which in BaseResponse only records the
     * body in the error model, because only 401 throws there.
     */
    BoundariesResponse readStatus(InputStream is) throws Exception {
        BoundariesResponse responseWrapper;
        String json = readText(is);
        if (json.contains("success")) {
            responseWrapper = new BoundariesResponse();
            responseWrapper.parse(json);
        } else {
            responseWrapper = new BoundariesResponse();
            responseWrapper.parseWithStatus(json, 404);
        }
        return responseWrapper;
    }
}
