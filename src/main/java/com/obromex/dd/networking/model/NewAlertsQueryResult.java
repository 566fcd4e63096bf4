/*
 * Wraps a list of AlertsSpec objects so it can be passed between components as a single
 * Parcelable.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class NewAlertsQueryResult implements Parcelable {
    private ArrayList<AlertsSpec> alerts;

    public ArrayList<AlertsSpec> getAlerts() {
        return alerts;
    }

    public void setAlerts(ArrayList<AlertsSpec> alerts) {
        this.alerts = alerts;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList stores a count followed by each element, and the constructor rebuilds
        // them through AlertsSpec.CREATOR; a null list is written as -1 and read back as null.
        dest.writeTypedList(this.alerts);
    }

    public NewAlertsQueryResult() {
    }

    protected NewAlertsQueryResult(Parcel in) {
        this.alerts = in.createTypedArrayList(AlertsSpec.CREATOR);
    }

    public static final Parcelable.Creator<NewAlertsQueryResult> CREATOR = new Parcelable.Creator<NewAlertsQueryResult>() {
        @Override
        public NewAlertsQueryResult createFromParcel(Parcel source) {
            return new NewAlertsQueryResult(source);
        }

        @Override
        public NewAlertsQueryResult[] newArray(int size) {
            return new NewAlertsQueryResult[size];
        }
    };
}
