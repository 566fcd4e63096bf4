/*
 * Issues a GET to the address ApiUrls.placeDetailsUrl builds from the given vin and parses the
 * reply text into a RecallListResponse-style VehicleSpecResponse. The connection hook adds
 * nothing, and the url field only records the last address url() produced.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.VehicleSpecResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class FetchSummaryRequest extends HttpsGetRequest<VehicleSpecResponse> {
    private final String vin;

    public FetchSummaryRequest(String vin) {
        super(VehicleSpecResponse.class);
        this.vin = vin;
    }

    @Override
    void configure(HttpsURLConnection connection) {}

    @Override
    VehicleSpecResponse parseStream(InputStream stream) throws Exception {
        return parseSummary(stream);
    }

    private String url = "";
    @Override
    String url() {
        url = ApiUrls.placeDetailsUrl(vin);
        return url;
    }

    /**
     * The whole stream is read into one string before parsing starts.
     */
    VehicleSpecResponse parseSummary(InputStream stream) throws Exception {
        String body = readText(stream);
        VehicleSpecResponse response = new VehicleSpecResponse();
        response.parse(body);
        return response;
    }
}
