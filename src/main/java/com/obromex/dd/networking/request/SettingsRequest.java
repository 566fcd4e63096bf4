/*
 * Downloads driving feedback entries and saves them to the local database under a language code.
 * The body is parsed into a FeedbackResponse, and the onSuccess override passes it to
 * saveSettings, which runs the superclass onSuccess before the save.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.FeedbackResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class SettingsRequest extends HttpsGetRequest {

    private String cachedUrl = "";

    @Override
    BaseResponse parseStream(InputStream stream) throws Exception {
        return parseResponse(stream);
    }

    @Override
    protected void onSuccess(BaseResponse response) {
        saveSettings((FeedbackResponse) response);
    }

    public SettingsRequest() {
        super(FeedbackResponse.class);
    }

    @Override
    String url() {
        cachedUrl = ApiUrls.drivingFeedbackUrl();
        return cachedUrl;
    }

    @Override
    void configure(HttpsURLConnection conn) {
    }

    FeedbackResponse parseResponse(InputStream is) throws Exception {
        String responseString = readText(is);
        FeedbackResponse response = new FeedbackResponse();
        response.parse(responseString);
        return response;
    }

    protected void saveSettings(FeedbackResponse response) {
        super.onSuccess(response);
        // The language is the stored preferred_language value, or "en" when that value is empty.
        // For example, a stored "fr" saves the feedback under "fr", while no stored value saves it
        // under "en".
        UBIApplication.getDatabase().saveDrivingFeedback(response.getFeedbacks(), UBIApplication.getPreferences().getString("preferred_language", "").isEmpty() ? "en" : UBIApplication.getPreferences().getString("preferred_language", ""));
    }

}
