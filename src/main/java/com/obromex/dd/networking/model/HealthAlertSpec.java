/*
 * Wraps the list of health alerts taken from the "health_alerts" array of a response, parsing each
 * entry through HealthAlertItem.fromJsonArray, and parcels that list as a typed list.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obromex.dd.networking.JsonPayload;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class HealthAlertSpec implements Parcelable{

    private ArrayList<HealthAlertItem> alerts;

    public static final Creator<HealthAlertSpec> CREATOR = new Creator<HealthAlertSpec>() {
        @Override
        public HealthAlertSpec createFromParcel(Parcel in) {
            return new HealthAlertSpec(in);
        }

        @Override
        public HealthAlertSpec[] newArray(int size) {
            return new HealthAlertSpec[size];
        }
    };

    public HealthAlertSpec(ArrayList<HealthAlertItem> alerts) {
        this.alerts = alerts;
    }

    public ArrayList<HealthAlertItem> getAlerts() {
        return alerts;
    }

    public static HealthAlertSpec fromJson(String json) throws JSONException {
        // Any JSONException from an element propagates to the caller rather than being skipped.
        final JSONArray jsonArray = new JsonPayload(json).optJSONArray("health_alerts");
        ArrayList<HealthAlertItem> alerts = HealthAlertItem.fromJsonArray(jsonArray);
        return new HealthAlertSpec(alerts);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Paired with createTypedArrayList(HealthAlertItem.CREATOR) in the Parcel constructor; a
        // null list is read back as null.
        dest.writeTypedList(this.alerts);
    }

    protected HealthAlertSpec(Parcel in) {
        this.alerts = in.createTypedArrayList(HealthAlertItem.CREATOR);
    }

}
