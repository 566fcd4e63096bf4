/*
 * Builds a GET request for a vehicle's URL from ApiUrls and turns the reply into a UsersResponse.
 * HttpsGetRequest opens the connection from url() and configure(), and parseStream hands the body
 * stream to parseResponse.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.UsersResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class AckRequest extends HttpsGetRequest {

    private final long vehicleId;
    private String cachedUrl = "";

    @Override
    BaseResponse parseStream(InputStream stream) throws Exception {
        return parseResponse(stream);
    }

    public AckRequest(long vehicleId) {
        super(UsersResponse.class);
        this.vehicleId = vehicleId;
    }

    @Override
    String url() {
        cachedUrl = ApiUrls.resendPasswordTokenUrl(vehicleId);
        return cachedUrl;
    }

    @Override
    void configure(HttpsURLConnection conn) {
    }

    /**
     * Reads the body text and discards it; the returned UsersResponse is newly built and receives
     * nothing from that text.
     */
    UsersResponse parseResponse(InputStream is) throws Exception {
        readText(is);
        UsersResponse response = new UsersResponse();
        return response;
    }

}
