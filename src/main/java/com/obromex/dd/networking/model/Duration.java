/*
 * Holds a text label and a numeric value read from a JSON object, and carries both through a
 * Parcel.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Duration implements Parcelable {
    private String text;
    private long value;

    /**
     * Private, so instances come only from fromJson or a Parcel.
     */
    private Duration() {
    }

    public String getText() {
        return text;
    }

    private void setText(String text) {
        this.text = text;
    }

    private void setValue(long value) {
        this.value = value;
    }

    /**
     * A null JSON object yields an empty Duration with null text and value 0. Missing keys give ""
     * and 0.
     */
    public static Duration fromJson(JSONObject jsonObject) {
        Duration duration = new Duration();
        if (jsonObject != null) {
            duration.setText(jsonObject.optString("text"));
            duration.setValue(jsonObject.optLong("value"));
        }
        return duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: text first, then value.
        dest.writeString(this.text);
        dest.writeLong(this.value);
    }

    protected Duration(Parcel in) {
        this.text = in.readString();
        this.value = in.readLong();
    }

    public static final Parcelable.Creator<Duration> CREATOR = new Parcelable.Creator<Duration>() {
        @Override
        public Duration createFromParcel(Parcel source) {
            return new Duration(source);
        }

        @Override
        public Duration[] newArray(int size) {
            return new Duration[size];
        }
    };
}
