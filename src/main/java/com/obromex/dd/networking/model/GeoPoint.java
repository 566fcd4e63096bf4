/*
 * Holds a latitude and longitude read from a JSON object's "lat" and "lng" numbers; the public
 * constructor leaves both at 0.0.
 */
package com.obromex.dd.networking.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoPoint {
    private double latitude;
    private double longitude;

    private GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoPoint() {
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public static GeoPoint fromJson(JSONObject jsonObject) throws JSONException {
        // getDouble throws JSONException when either key is missing or not numeric, so no point is
        // built from partial data.
        double latitude = jsonObject.getDouble("lat");
        double longitude = jsonObject.getDouble("lng");
        return new GeoPoint(latitude, longitude);
    }

}
