/*
 * Holds three float values, urban, suburban and rural, parsed from JSON or restored from a Parcel.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AreaStats implements Parcelable {

    private float urban;
    private float suburban;
    private float rural;

    public float getUrban() {
        return urban;
    }

    public void setUrban(float urban) {
        this.urban = urban;
    }

    public float getSuburban() {
        return suburban;
    }

    public void setSuburban(float suburban) {
        this.suburban = suburban;
    }

    public float getRural() {
        return rural;
    }

    public void setRural(float rural) {
        this.rural = rural;
    }

    /**
     * A null object leaves all three values at 0. For a non-null object, a missing or non-numeric
     * key makes optDouble return NaN, so that field becomes Float.NaN rather than 0. Callers that
     * sum or display these values must allow for NaN.
     */
    public static AreaStats fromJson(JSONObject jsonObject) {
        AreaStats areaStats = new AreaStats();
        if(jsonObject != null) {
            areaStats.setUrban((float) jsonObject.optDouble("urban"));
            areaStats.setSuburban((float) jsonObject.optDouble("suburban"));
            areaStats.setRural((float) jsonObject.optDouble("rural"));
        }
        return areaStats;
    }


    public static final Creator<AreaStats> CREATOR = new Creator<AreaStats>() {
        @Override
        public AreaStats createFromParcel(Parcel in) {
            return new AreaStats(in);
        }

        @Override
        public AreaStats[] newArray(int size) {
            return new AreaStats[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order urban, suburban, rural, and the Parcel constructor reads them in
        // the same order. A change on one side must be matched on the other.
        dest.writeFloat(this.urban);
        dest.writeFloat(this.suburban);
        dest.writeFloat(this.rural);
    }

    public AreaStats() {
    }

    protected AreaStats(Parcel in) {
        this.urban = in.readFloat();
        this.suburban = in.readFloat();
        this.rural = in.readFloat();
    }
}
