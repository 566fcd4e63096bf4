/*
 * Converts the "feedbacks" array of a response into ContentBlock objects, which getFeedbacks
 * returns and setFeedbacks can replace.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.ContentBlock;

import java.util.ArrayList;

import org.json.JSONArray;

public class FeedbackResponse extends BaseResponse {

    private ArrayList<ContentBlock> feedbacks;

    @Override
    public void parse(String response) throws Exception {
        // getJSONArray throws when the key is missing or is not an array, so parse fails instead
        // of leaving an empty list.
        JSONArray jArray = new JsonPayload(response).getJSONArray("feedbacks");
        feedbacks = ContentBlock.fromJsonArray(jArray);
    }

    public void setFeedbacks(ArrayList<ContentBlock> feedbacks) {
        this.feedbacks = feedbacks;
    }

    public ArrayList<ContentBlock> getFeedbacks() {
        return feedbacks;
    }
}
