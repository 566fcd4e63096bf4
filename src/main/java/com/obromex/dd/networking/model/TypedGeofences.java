/*
 * Stores a geofence region as an ordered list of Coords points and converts it to and from JSON,
 * where the "region" key holds an array of [latitude, longitude] pairs. fromJson reads that shape
 * and toJson writes the same one, so a region round-trips through JSON in its original point
 * order.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TypedGeofences extends ArrayList<Coords> implements Parcelable {
    public TypedGeofences() {
    }

    /**
     * Copies the latitude and longitude out of the map LatLng and appends them at the end, so
     * points keep the order in which they were added.
     */
    public void addLatLng(LatLng latLng) {
        add(new Coords(latLng.latitude, latLng.longitude));
    }

    public static TypedGeofences fromJson(JSONObject obj){
        TypedGeofences geofences = new TypedGeofences();
        JSONArray array = obj.optJSONArray("region");
        // Each entry is read by index, with latitude at position 0 and longitude at position 1; a
        // pair missing a number yields NaN through optDouble.
        for(int i=0;i<array.length();i++){
            JSONArray c = array.optJSONArray(i);
            geofences.add(new Coords(c.optDouble(0), c.optDouble(1)));
        }
        return geofences;
    }

    /**
     * Adds the "region" array to the JSON object passed in and returns that same object, replacing
     * any "region" value it already held.
     */
    public JSONObject toJson(JSONObject json) throws JSONException {
        JSONArray coordsArray = new JSONArray();
        for(Coords geofence : this){
            JSONArray latLon = new JSONArray();
            latLon.put(0, geofence.getLatitude());
            latLon.put(1, geofence.getLongitude());
            coordsArray.put(latLon);
        }
        json.put("region", coordsArray);
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    protected TypedGeofences(Parcel in) {
    }

    public static final Creator<TypedGeofences> CREATOR = new Creator<TypedGeofences>() {
        @Override
        public TypedGeofences createFromParcel(Parcel source) {
            return new TypedGeofences(source);
        }

        @Override
        public TypedGeofences[] newArray(int size) {
            return new TypedGeofences[size];
        }
    };
}
