/*
 * Holds a single points string taken from a JSON object and carries it as a Parcelable.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Polyline implements Parcelable {
    private String points;

    public Polyline() {
    }

    private Polyline(String points) {
        this.points = points;
    }

    public String getPoints() {
        return points;
    }

    /**
     * A missing points key gives an empty string, not null.
     */
    public static Polyline fromJson(JSONObject jsonObject) {
        String points = jsonObject.optString("points");
        return new Polyline(points);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This is the only field, so the parcel holds just this string.
        dest.writeString(this.points);
    }

    protected Polyline(Parcel in) {
        this.points = in.readString();
    }

    public static final Parcelable.Creator<Polyline> CREATOR = new Parcelable.Creator<Polyline>() {
        @Override
        public Polyline createFromParcel(Parcel source) {
            return new Polyline(source);
        }

        @Override
        public Polyline[] newArray(int size) {
            return new Polyline[size];
        }
    };
}
