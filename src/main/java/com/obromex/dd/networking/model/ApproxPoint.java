/*
 * Represents an approximate location as a centre coordinate plus a radius, built from JSON or
 * restored from a Parcel.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ApproxPoint implements Parcelable {

    private Coords center;
    private long radius;

    public ApproxPoint(){

    }

    public Coords getCenter() {
        return center;
    }

    public void setCenter(Coords center) {
        this.center = center;
    }


    public long getRadius() {
        return radius;
    }

    public void setRadius(long radius) {
        this.radius = radius;
    }

    /**
     * A null object gives a point with a null centre and a radius of 0, and a missing radius key
     * also reads as 0. The centre comes from Coords.fromJson, which receives whatever
     * optJSONObject returns, including null.
     */
    public static ApproxPoint fromJson(JSONObject jsonObject) {
        ApproxPoint approxPoint = new ApproxPoint();
        if(jsonObject != null) {
            approxPoint.setCenter(Coords.fromJson(jsonObject.optJSONObject("center")));
            approxPoint.setRadius(jsonObject.optLong("radius"));
        }
        return approxPoint;
    }


    public static final Creator<ApproxPoint> CREATOR = new Creator<ApproxPoint>() {
        @Override
        public ApproxPoint createFromParcel(Parcel in) {
            return new ApproxPoint(in);
        }

        @Override
        public ApproxPoint[] newArray(int size) {
            return new ApproxPoint[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the centre first and then the radius, matching this order.
        dest.writeParcelable(this.center, flags);
        dest.writeLong(this.radius);
    }

    protected ApproxPoint(Parcel in) {
        this.center = in.readParcelable(Coords.class.getClassLoader());
        this.radius = in.readLong();
    }
}
