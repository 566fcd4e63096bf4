/*
 * Fetches the list at ApiUrls.educationTextUrl over HTTPS GET, parses it into an EducationResponse
 * and saves the parsed educations in the app database on success. onSuccess receives the reply as
 * a BaseResponse. It casts it back on the assumption that it is the EducationResponse built by
 * parseStream.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.EducationResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class NotificationsRequest extends HttpsGetRequest {
    private String url = "";

    public NotificationsRequest() {
        super(EducationResponse.class);
    }

    @Override
    String url() {
        url = ApiUrls.educationTextUrl();
        return url;
    }

    @Override
    void configure(HttpsURLConnection request) {

    }

    @Override
    BaseResponse parseStream(InputStream stream) throws Exception {
        return readNotifications(stream);
    }

    EducationResponse readNotifications(InputStream is) throws Exception {
        String json = readText(is);
        EducationResponse responseWrapper = new EducationResponse();
        responseWrapper.parse(json);
        return responseWrapper;
    }

    @Override
    protected void onSuccess(BaseResponse response) {
        deliverNotifications((EducationResponse) response);
    }

    /**
     * Saves only when at least one education was parsed, so an empty reply leaves the stored
     * educations unchanged.
     */
    protected void deliverNotifications(EducationResponse response) {
        if (response.getEducations().size() > 0) {
            UBIApplication.getDatabase().saveEducations(response.getEducations());
        }
    }
}
