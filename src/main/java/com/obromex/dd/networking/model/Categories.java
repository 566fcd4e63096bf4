/*
 * Six strings that are filled either from a JSON object by fromJson or one at a time by the
 * setters. writeToParcel and the Parcel constructor move the same six values in the same order,
 * and CREATOR uses that constructor to rebuild a Categories from a Parcel.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The category block of a VIN decode: market, EPA class, size, body type, style and type.
 */
public class Categories implements Parcelable {
    /**
     * Null after the no-argument constructor until they are set or filled by fromJson.
     */
    private String market;
    private String epaClass;
    private String vehicleSize;
    private String primaryBodyType;
    private String vehicleStyle;
    private String vehicleType;

    public Categories() {
    }

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public String getEpaClass() {
        return epaClass;
    }

    public void setEpaClass(String epaClass) {
        this.epaClass = epaClass;
    }

    public String getVehicleSize() {
        return vehicleSize;
    }

    public void setVehicleSize(String vehicleSize) {
        this.vehicleSize = vehicleSize;
    }

    public String getPrimaryBodyType() {
        return primaryBodyType;
    }

    public void setPrimaryBodyType(String primaryBodyType) {
        this.primaryBodyType = primaryBodyType;
    }

    public String getVehicleStyle() {
        return vehicleStyle;
    }

    public void setVehicleStyle(String vehicleStyle) {
        this.vehicleStyle = vehicleStyle;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    /**
     * A missing object gives empty categories; missing keys become "".
     */
    public static Categories fromJson(JSONObject jsonObject) {
        Categories categories = new Categories();
        if (jsonObject != null) {
            categories.market = jsonObject.optString("market");
            // The JSON key "EPAClass" differs in case from the field name.
            categories.epaClass = jsonObject.optString("EPAClass");
            categories.vehicleSize = jsonObject.optString("vehicleSize");
            categories.primaryBodyType = jsonObject.optString("primaryBodyType");
            categories.vehicleStyle = jsonObject.optString("vehicleStyle");
            categories.vehicleType = jsonObject.optString("vehicleType");
        }
        return categories;
    }

    @Override
    public int describeContents() {
        // The parcel carries no file descriptors, so there are no special content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor; all six values are
        // strings, so a mismatch would swap values without any error.
        dest.writeString(market);
        dest.writeString(epaClass);
        dest.writeString(vehicleSize);
        dest.writeString(primaryBodyType);
        dest.writeString(vehicleStyle);
        dest.writeString(vehicleType);
    }

    /**
     * Protected and used by CREATOR to read the fields back in the order they were written.
     */
    protected Categories(Parcel in) {
        market = in.readString();
        epaClass = in.readString();
        vehicleSize = in.readString();
        primaryBodyType = in.readString();
        vehicleStyle = in.readString();
        vehicleType = in.readString();
    }

    public static final Parcelable.Creator<Categories> CREATOR = new Parcelable.Creator<Categories>() {
        @Override
        public Categories createFromParcel(Parcel source) {
            return new Categories(source);
        }

        @Override
        public Categories[] newArray(int size) {
            // Gives an array of the requested size with null elements.
            return new Categories[size];
        }
    };
}
