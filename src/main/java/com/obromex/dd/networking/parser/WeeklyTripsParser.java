/*
 * Reads a weekly trips response into PagedItems. The count comes from "id", and the items come
 * from the significant_trips of the first weekly entry only, each parsed by TripParser.
 */
package com.obromex.dd.networking.parser;

import com.obromex.dd.networking.model.PagedItems;
import com.obromex.dd.networking.model.Trip2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeeklyTripsParser {

    public static PagedItems parse(JSONObject o) {
        PagedItems list = new PagedItems();
        list.setCount(o.optInt("id"));
        JSONArray weekly = o.optJSONArray("weekly_significant_trips");
        // optJSONObject returns null for an empty array, which leaves the items unset; the weekly
        // array itself is expected.
        JSONObject single = weekly.optJSONObject(0);
        if (single != null) {
            list.setItems(parseSignificantTrips(single.optJSONArray("significant_trips")));
        }
        return list;
    }


    private static ArrayList<Trip2> parseSignificantTrips(JSONArray response) {
        ArrayList<Trip2> trips = new ArrayList<>();
        // A missing significant_trips array yields an empty list instead of null.
        if (response != null) {
            for (int ii = 0; ii < response.length(); ii++) {
                trips.add(TripParser.parse(response.optJSONObject(ii)));
            }
        }
        return trips;
    }
}
