/*
 * Wraps the GeoPoint found under a reply's "location" object.
 */
package com.obromex.dd.networking.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationResponse {
    private GeoPoint location;

    private LocationResponse(GeoPoint location) {
        this.location = location;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public static LocationResponse fromJson(JSONObject jsonObject) throws JSONException {
        // Throws JSONException if "location" is absent or not an object, or if GeoPoint.fromJson
        // rejects it.
        return new LocationResponse(GeoPoint.fromJson(jsonObject.getJSONObject("location")));
    }
}
