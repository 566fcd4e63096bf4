/*
 * A RoboSpice request that loads driving feedback texts from the database for the
 * preferred_language preference and returns them in a FeedbackResponse.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.responses.FeedbackResponse;
import com.octo.android.robospice.request.SpiceRequest;

public class LanguageRequest extends SpiceRequest {

    public LanguageRequest() {
        super(FeedbackResponse.class);
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return execute();
    }

    /**
     * Example: preferred_language "es" queries "es"; an unset or empty preference reads as "" and
     * queries "en".
     */
    public FeedbackResponse execute() throws Exception {
        FeedbackResponse feedbackResponse = new FeedbackResponse();

        // Falls back to English when no preferred language is stored
        feedbackResponse.setFeedbacks(UBIApplication.getDatabase().getDrivingFeedback(
                UBIApplication.getPreferences().getString("preferred_language", "").isEmpty() ? "en" : UBIApplication.getPreferences().getString("preferred_language", "")
        ));
        return feedbackResponse;
    }
}
