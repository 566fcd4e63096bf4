package com.obromex.dd.networking.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trip count and distance (km) driven under one trip category (tag) in a period.
 */
public class CategoriesStateSpec {
    private int tagId;
    private int tripsCount;
    private int distance;

    public CategoriesStateSpec(int tagId, int tripsCount, int distance) {
        this.tagId = tagId;
        this.tripsCount = tripsCount;
        this.distance = distance;
    }

    public int getTagId() {
        return tagId;
    }

    public int getTripsCount() {
        return tripsCount;
    }

    public int getDistance() {
        return distance;
    }

    /**
     * One entry per element of "categories_stats"; distance is rounded to whole kilometres.
     */
    public static ArrayList<CategoriesStateSpec> parseList(JSONArray array) throws JSONException {
        // A null array throws NullPointerException. An element that is not an object throws
        // JSONException, and then no list is returned.
        ArrayList<CategoriesStateSpec> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // The tag id comes from "id", and a missing id or count gives 0. Mileage is rounded,
            // then cast: 12.5 gives 13, 12.4 gives 12.
            list.add(new CategoriesStateSpec(o.optInt("id"), o.optInt("trips_count"),
                    (int) Math.round(o.optDouble("mileage", 0))));
        }
        return list;
    }
}
