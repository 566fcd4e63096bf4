/*
 * Reads the "trip_trending" object into one TripTrending.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.TripTrending;

import org.json.JSONObject;

public class TripTrendingResponse extends BaseResponse {

    private TripTrending tripTrending;

    public void parse(String json) throws Exception {
        // getJSONObject throws a JSONException when the key is missing or is not an object.
        tripTrending = TripTrending.fromJson(new JSONObject(json).getJSONObject("trip_trending"));
    }

    public TripTrending getTripTrending() {
        return tripTrending;
    }

    public void setTripTrending(TripTrending tripTrending) {
        this.tripTrending = tripTrending;
    }
}
