/*
 * Reads account settings with an HTTPS GET to ApiUrls.accountSettingsUrl() and parses them into a
 * CustomerResponse. On success it saves one flag from them into the app preferences.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.CustomerResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class TripDeletionPrefRequest extends HttpsGetRequest {
    private String body = "";

    @Override
    BaseResponse parseStream(InputStream inputStream) throws Exception {
        return parseResponse(inputStream);
    }

    @Override
    void onSuccess(BaseResponse response) {
        savePreference((CustomerResponse) response);
    }

    public TripDeletionPrefRequest() {
        super(CustomerResponse.class);
    }

    @Override
    void configure(HttpsURLConnection urlConnection) {
    }

    @Override
    String url() {
        body = ApiUrls.accountSettingsUrl();
        return body;
    }

    CustomerResponse parseResponse(InputStream inputStream) throws Exception {
        CustomerResponse res = new CustomerResponse();
        res.parse(readText(inputStream));
        return res;
    }

    /**
     * Stores the isActive value of the customer's trip deletion setting under the key
     * trip_deletion_pref. response.getCustomer() and its getTripDeletion() must both be non-null.
     */
    void savePreference(CustomerResponse response) {
        UBIApplication.getPreferences().edit().putBoolean("trip_deletion_pref", response.getCustomer().getTripDeletion().isActive()).apply();
    }
}
