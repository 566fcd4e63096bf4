/*
 * Holds a latitude and longitude pair read from the API either as a two-element [latitude,
 * longitude] array or as an object with named keys, with value equality and Parcelable support.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Coords implements Parcelable {

    private double latitude;
    private double longitude;

    public Coords() {
    }

    public Coords(double latitude, double longitude) {
        setLatitude(latitude);
        setLongitude(longitude);
    }

    /**
     * Hashes the same 64-bit patterns that Double.compare distinguishes, so objects equal under
     * equals get equal hashes; 0.0 and -0.0, for example, differ in both.
     */
    @Override
    public int hashCode() {
        long temp;
        temp = Double.doubleToLongBits(getLatitude());
        int result = 31 + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(getLongitude());
        result = result * 31 + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Coords)) return false;

        Coords coords = (Coords) o;
        // Equal only when both coordinates compare equal with Double.compare, which treats two NaN
        // values as equal.
        return !(Double.compare(getLatitude(), coords.getLatitude()) != 0
                || Double.compare(getLongitude(), coords.getLongitude()) != 0);
    }

    /**
     * A null array gives an empty list, never null, and each element is expected to be an array
     * itself.
     */
    public static List<Coords> listFromJsonArray(JSONArray jsonArray) {
        List<Coords> coords = new ArrayList<>();
        if(jsonArray != null) {
            for(int i = 0; i < jsonArray.length(); i++) {
                coords.add(fromJsonArray(jsonArray.optJSONArray(i))); // json from api: [latitude, longitude]
            }
        }
        return coords;
    }

    private static Coords fromJsonArray(JSONArray jsonArray) {
        // A missing index yields NaN from optDouble, so a one-element array gives a NaN longitude.
        return new Coords(jsonArray.optDouble(0), jsonArray.optDouble(1)); // json from api: [latitude, longitude]
    }

    public static Coords fromJson(JSONObject jsonObject) {
        // Missing keys here also become NaN.
        return new Coords(jsonObject.optDouble("latitude"), jsonObject.optDouble("longitude"));
    }


    public double getLatitude() {
        return latitude;
    }

    private void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    private void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Latitude is written before longitude, matching the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
    }

    protected Coords(Parcel in) {
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }

    public static final Parcelable.Creator<Coords> CREATOR = new Parcelable.Creator<Coords>() {
        @Override
        public Coords createFromParcel(Parcel source) {
            return new Coords(source);
        }

        @Override
        public Coords[] newArray(int size) {
            return new Coords[size];
        }
    };
}
