/*
 * Checks a code with an HTTPS GET to ApiUrls.validateVinUrl(code) and parses the reply into a
 * VinValidationResponse. Unlike the vehicle requests, it does not override onSuccess.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.VinValidationResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class LookupRequest extends HttpsGetRequest {
    private final String code;

    @Override
    BaseResponse parseStream(InputStream inputStream) throws Exception {
        return parseResponse(inputStream);
    }

    public LookupRequest(String code) {
        super(VinValidationResponse.class);
        this.code = code;
    }

    @Override
    void configure(HttpsURLConnection urlConnection) {
    }

    @Override
    String url() {
        return ApiUrls.validateVinUrl(code);
    }

    /**
     * Reads the full reply as text before handing it to VinValidationResponse.parse.
     */
    VinValidationResponse parseResponse(InputStream inputStream) throws Exception {
        VinValidationResponse res = new VinValidationResponse();
        res.parse(readText(inputStream));
        return res;
    }
}
