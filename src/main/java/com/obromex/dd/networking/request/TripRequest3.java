/*
 * Fetches feature toggles for a trip id from ApiUrls.featureTogglesUrl over HTTPS GET and parses
 * them into a FeatureToggleResponse. On success it saves them in the app database. The cast in
 * onSuccess assumes the reply is the object that parseStream built.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.FeatureToggleResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class TripRequest3 extends HttpsGetRequest {
    private String url = "";
    private final long tripId;

    public TripRequest3(long tripId) {
        super(FeatureToggleResponse.class);
        this.tripId = tripId;
    }

    @Override
    String url() {
        url = ApiUrls.featureTogglesUrl(tripId);
        return url;
    }

    @Override
    void configure(HttpsURLConnection request) {

    }

    @Override
    BaseResponse parseStream(InputStream stream) throws Exception {
        return readTrip(stream);
    }

    FeatureToggleResponse readTrip(InputStream is) throws Exception {
        String json = readText(is);
        FeatureToggleResponse responseWrapper = new FeatureToggleResponse();
        responseWrapper.parse(json);
        return responseWrapper;
    }

    @Override
    void onSuccess(BaseResponse response) {
        storeTrip((FeatureToggleResponse) response);
    }

    /**
     * The database key is the tripId given to the constructor, not a value read from the response.
     */
    void storeTrip(FeatureToggleResponse trip) {
        UBIApplication.getDatabase().saveFeatureToggles(tripId, trip.getFeatureToggles());
    }
}
