package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.PlacePrediction;

import org.json.JSONObject;

import java.util.ArrayList;

public class RecallListResponse extends BaseResponse {

    private ArrayList<PlacePrediction> recalls;

    @Override
    public void parse(String response) throws Exception {
        // The raw body goes to PlacePrediction, which builds the list itself.
        recalls = PlacePrediction.parsePredictions(response);
        // A refused search (e.g. REQUEST_DENIED for the API key) carries its reason as "error_message".
        JSONObject reply = new JsonPayload(response);
        if (reply.has("error_message")) getModel().parseResponse(new JsonPayload().put("message", reply.optString("error_message")).toString(), 200);
    }

    public ArrayList<PlacePrediction> getRecalls() {
        return recalls;
    }
}
