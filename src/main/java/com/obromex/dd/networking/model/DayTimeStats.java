/*
 * Holds two float figures, impact and noImpact, parsed from a JSON object and passed between
 * components as a Parcelable.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class DayTimeStats implements Parcelable {
    private float impact;
    private float noImpact;

    public DayTimeStats() {
    }

    public float getImpact() {
        return impact;
    }

    public void setImpact(float impact) {
        this.impact = impact;
    }

    public float getNoImpact() {
        return noImpact;
    }

    public void setNoImpact(float noImpact) {
        this.noImpact = noImpact;
    }

    /**
     * A null object yields a zero-filled instance. A missing key yields NaN, since optDouble
     * defaults to NaN and the float cast keeps it.
     */
    public static DayTimeStats fromJson(JSONObject jobj) {
        DayTimeStats ts = new DayTimeStats();

        if (jobj != null) {
            ts.setImpact((float) jobj.optDouble("impact"));
            ts.setNoImpact((float) jobj.optDouble("no_impact"));
        }

        return ts;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // impact is written before noImpact, the order in which the Parcel constructor reads them.
        dest.writeFloat(this.impact);
        dest.writeFloat(this.noImpact);
    }

    protected DayTimeStats(Parcel in) {
        this.impact = in.readFloat();
        this.noImpact = in.readFloat();
    }

    public static final Parcelable.Creator<DayTimeStats> CREATOR = new Parcelable.Creator<DayTimeStats>() {
        @Override
        public DayTimeStats createFromParcel(Parcel source) {
            return new DayTimeStats(source);
        }

        @Override
        public DayTimeStats[] newArray(int size) {
            return new DayTimeStats[size];
        }
    };
}
