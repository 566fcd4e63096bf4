/*
 * Holds highway and city figures as strings parsed from JSON and carried as a Parcelable.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Mpg implements Parcelable {
    /**
     * Kept as text exactly as received; no numeric parsing happens here.
     */
    private String highway;
    private String city;

    public Mpg() {
    }

    public Mpg(String highway, String city) {
        this.highway = highway;
        this.city = city;
    }

    public String getHighway() {
        return highway;
    }

    public void setHighway(String highway) {
        this.highway = highway;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Missing keys become empty strings, so an object with neither key gives an Mpg whose
     * hasAnyValue is false.
     */
    public static Mpg fromJson(JSONObject jsonObject) {
        String highway = jsonObject.optString("highway");
        String city = jsonObject.optString("city");
        return new Mpg(highway, city);
    }

    /**
     * True when either value is not blank.
     */
    public boolean hasAnyValue() {
        return org.apache.commons.lang3.StringUtils.isNotBlank(highway) || org.apache.commons.lang3.StringUtils.isNotBlank(city);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written highway first, then city; the parcel constructor reads in that order.
        dest.writeString(this.highway);
        dest.writeString(this.city);
    }

    protected Mpg(Parcel in) {
        this.highway = in.readString();
        this.city = in.readString();
    }

    public static final Parcelable.Creator<Mpg> CREATOR = new Parcelable.Creator<Mpg>() {
        @Override
        public Mpg createFromParcel(Parcel source) {
            return new Mpg(source);
        }

        @Override
        public Mpg[] newArray(int size) {
            return new Mpg[size];
        }
    };
}
