/*
 * Issues a GET to the address ApiUrls.placeAutocompleteUrl builds from a query string and a
 * latitude/longitude pair, then parses the text reply into a RecallListResponse. url() stores the
 * built address in the url field before returning it. parseStream delegates to parseNearby, which
 * reads the whole stream as text and hands it to the response's parse method.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.RecallListResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class FetchNearbyRequest extends HttpsGetRequest<RecallListResponse> {
    private final String query;
    private final double latitude;
    private final double longitude;

    public FetchNearbyRequest(String query, double latitude, double longitude) {
        super(RecallListResponse.class);
        this.query = query;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    void configure(HttpsURLConnection connection) {}

    @Override
    RecallListResponse parseStream(InputStream stream) throws Exception {
        return parseNearby(stream);
    }

    private String url = "";
    @Override
    String url() {
        url = ApiUrls.placeAutocompleteUrl(query, latitude, longitude);
        return url;
    }

    RecallListResponse parseNearby(InputStream stream) throws Exception {
        String body = readText(stream);
        RecallListResponse response = new RecallListResponse();
        response.parse(body);
        return response;
    }
}
