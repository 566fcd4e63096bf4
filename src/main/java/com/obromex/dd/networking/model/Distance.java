/*
 * Holds a distance as a text label and a long value parsed from JSON, passed between components as
 * a Parcelable; only the value can be read from outside.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Distance implements Parcelable {

    private String text;
    private long value;

    private Distance() {
    }

    private void setText(String text) {
        this.text = text;
    }

    public long getValue() {
        return value;
    }

    private void setValue(long value) {
        this.value = value;
    }

    /**
     * A null object leaves text null and value 0; missing keys give an empty text or a value of 0.
     */
    public static Distance fromJson(JSONObject jobj) {
        Distance distance = new Distance();

        if (jobj != null) {
            distance.setText(jobj.optString("text"));
            distance.setValue(jobj.optLong("value"));
        }

        return distance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // text is written before value, matching the Parcel constructor.
        dest.writeString(this.text);
        dest.writeLong(this.value);
    }

    protected Distance(Parcel in) {
        this.text = in.readString();
        this.value = in.readLong();
    }

    public static final Creator<Distance> CREATOR = new Creator<Distance>() {
        @Override
        public Distance createFromParcel(Parcel source) {
            return new Distance(source);
        }

        @Override
        public Distance[] newArray(int size) {
            return new Distance[size];
        }
    };
}
