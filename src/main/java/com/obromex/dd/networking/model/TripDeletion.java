/*
 * Holds a trip-deletion setting, an on/off flag and an integer period. It is read from JSON with
 * defaults of false and 0 for missing keys and passed between components as a Parcel.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class TripDeletion implements Parcelable{
    private boolean active;
    private int period;

    public TripDeletion(boolean active, int period) {
        this.active = active;
        this.period = period;
    }

    public boolean isActive() {
        return active;
    }

    public static TripDeletion fromJson(JSONObject obj){
        return new TripDeletion(
                obj.optBoolean("active"),
                obj.optInt("period")
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag is stored as one byte and read back as true for any non-zero value; period
        // follows in the same order the Parcel constructor reads them.
        dest.writeByte(this.active ? (byte) 1 : (byte) 0);
        dest.writeInt(this.period);
    }

    protected TripDeletion(Parcel in) {
        this.active = in.readByte() != 0;
        this.period = in.readInt();
    }

    public static final Creator<TripDeletion> CREATOR = new Creator<TripDeletion>() {
        @Override
        public TripDeletion createFromParcel(Parcel source) {
            return new TripDeletion(source);
        }

        @Override
        public TripDeletion[] newArray(int size) {
            return new TripDeletion[size];
        }
    };
}
