/*
 * Fetches directions for four coordinates, a minimum and a maximum latitude and longitude, and
 * parses the reply into a LegsResponse. url builds the address from the coordinates. parseLocation
 * chooses between a normal parse and a parse with status 400, depending on the reply text.
 * configure adds nothing to the HTTPS connection.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.LegsResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class LocationLookupRequest extends HttpsGetRequest<LegsResponse> {
    private String url = "";
    private final double latitudeMin;
    private final double longitudeMin;
    private final double latitudeMax;
    private final double longitudeMax;

    public LocationLookupRequest(double latitudeMin, double longitudeMin, double latitudeMax, double longitudeMax) {
        super(LegsResponse.class);
        this.latitudeMin = latitudeMin;
        this.longitudeMin = longitudeMin;
        this.latitudeMax = latitudeMax;
        this.longitudeMax = longitudeMax;
    }

    @Override
    String url() {
        url = ApiUrls.directionsUrl(latitudeMin, longitudeMin, latitudeMax, longitudeMax);
        return url;
    }

    @Override
    LegsResponse parseStream(InputStream inputStream) throws Exception {
        return parseLocation(inputStream);
    }

    LegsResponse parseLocation(InputStream inputStream) throws Exception {
        String jsonString = readText(inputStream);
        LegsResponse legsResponse = new LegsResponse();
        // A plain substring test: a reply whose text contains "error_message" anywhere, even
        // inside a value, is parsed with status 400, while for example {"status":"OK"} takes the
        // normal branch.
        if (!jsonString.contains("error_message")) {
            legsResponse.parse(jsonString);
        } else {
            legsResponse.parseWithStatus(jsonString, 400);
        }
        return legsResponse;
    }

    @Override
    void configure(HttpsURLConnection conn) {
    }
}
