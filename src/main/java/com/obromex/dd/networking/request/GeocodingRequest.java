/*
 * Fetches a reply for one latitude/longitude pair over HTTPS GET and turns the body into a
 * MechanicInfoResponse. The parent request calls url() for the address, configure() to adjust the
 * connection and parseStream() for the body. The address comes from ApiUrls.findMechanicUrl, and
 * configure adds no settings.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.MechanicInfoResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class GeocodingRequest extends HttpsGetRequest {
    private String url = "";
    private final double latitude;
    private final double longitude;


    public GeocodingRequest(double latitude, double longitude) {
        super(MechanicInfoResponse.class);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Builds the address fresh on each call from the coordinates fixed in the constructor and
     * keeps a copy in the url field.
     */
    @Override
    String url() {
        url = ApiUrls.findMechanicUrl(latitude, longitude);
        return url;
    }

    @Override
    void configure(HttpsURLConnection request) {

    }

    @Override
    BaseResponse parseStream(InputStream stream) throws Exception {
        return readGeocoding(stream);
    }

    /**
     * Reads the whole body as text and lets a new MechanicInfoResponse parse it, so any parse
     * exception goes back to the caller.
     */
    MechanicInfoResponse readGeocoding(InputStream is) throws Exception {
        String json = readText(is);
        MechanicInfoResponse responseWrapper = new MechanicInfoResponse();
        responseWrapper.parse(json);
        return responseWrapper;
    }
}
