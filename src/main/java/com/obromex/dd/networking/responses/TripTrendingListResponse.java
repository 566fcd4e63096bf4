/*
 * Reads the "trip_trendings" array into a list of TripTrending.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.TripTrending;

import java.util.List;

import org.json.JSONObject;

public class TripTrendingListResponse extends BaseResponse {

    private List<TripTrending> tripTrendings;

    public void parse(String json) throws Exception {
        // optJSONArray gives null when the key is missing, and that null is passed to
        // TripTrending.fromJsonArray.
        tripTrendings = TripTrending.fromJsonArray(new JSONObject(json).optJSONArray("trip_trendings"));
    }

    public List<TripTrending> getTripTrendings() {
        return tripTrendings;
    }

    public void setTripTrendings(List<TripTrending> tripTrendings) {
        this.tripTrendings = tripTrendings;
    }
}
