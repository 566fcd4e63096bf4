/*
 * Parses the response body with PlacePrediction.parsePredictions and exposes the list as recalls;
 * it is null until parse has run.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.PlacePrediction;

import java.util.ArrayList;

public class RecallListResponse extends BaseResponse {

    private ArrayList<PlacePrediction> recalls;

    @Override
    public void parse(String response) throws Exception {
        recalls = PlacePrediction.parsePredictions(response);
    }

    public ArrayList<PlacePrediction> getRecalls() {
        return recalls;
    }
}
