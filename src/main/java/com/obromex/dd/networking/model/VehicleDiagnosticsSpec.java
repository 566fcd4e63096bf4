/*
 * Holds a vehicle's diagnostics summary: the sensor entries built from the "quick_stats" object,
 * the next-maintenance value, and counts of active recalls and health alerts. fromJson builds it
 * from response text. The Parcelable methods carry it between components, writing and reading the
 * fields in the same order.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obromex.dd.networking.JsonPayload;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleDiagnosticsSpec implements Parcelable {
    private ArrayList<SensorsInformation> sensors;
    private float nextMaintenance;
    private int activeRecallsCount;
    private int activeHealthAlertsCount;

    public VehicleDiagnosticsSpec(ArrayList<SensorsInformation> sensors, float nextMaintenance, int activeRecallsCount, int activeHealthAlertsCount) {
        this.sensors = sensors;
        this.nextMaintenance = nextMaintenance;
        this.activeRecallsCount = activeRecallsCount;
        this.activeHealthAlertsCount = activeHealthAlertsCount;
    }

    public float getNextMaintenance() {
        return nextMaintenance;
    }

    public int getActiveRecallsCount() {
        return activeRecallsCount;
    }

    public ArrayList<SensorsInformation> getSensors() {
        return sensors;
    }

    public int getActiveHealthAlertsCount(){
        return activeHealthAlertsCount;
    }

    /**
     * Missing keys do not throw: "next_maintenance" becomes NaN through optDouble and the counts
     * become 0 through optInt. A missing or non-object "quick_stats" reaches
     * SensorsInformation.parseAll as null.
     */
    public static VehicleDiagnosticsSpec fromJson(String response) throws JSONException {
        JSONObject json = new JsonPayload(response);
        float nextMaintenance = (float) json.optDouble("next_maintenance");
        int activeRecallsCount = json.optInt("active_recalls_count");
        int activeHealthAlertsCount = json.optInt("active_health_alerts_count");

        JSONObject quickStatsObject = json.optJSONObject("quick_stats");
        return new VehicleDiagnosticsSpec(SensorsInformation.parseAll(quickStatsObject), nextMaintenance, activeRecallsCount, activeHealthAlertsCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The sensor list goes first as a typed list. The Parcel constructor must therefore
        // rebuild it with SensorsInformation.CREATOR before it reads the float and the two ints,
        // in this same order.
        dest.writeTypedList(this.sensors);
        dest.writeFloat(this.nextMaintenance);
        dest.writeInt(this.activeRecallsCount);
        dest.writeInt(this.activeHealthAlertsCount);
    }

    protected VehicleDiagnosticsSpec(Parcel in) {
        this.sensors = in.createTypedArrayList(SensorsInformation.CREATOR);
        this.nextMaintenance = in.readFloat();
        this.activeRecallsCount = in.readInt();
        this.activeHealthAlertsCount = in.readInt();
    }

    public static final Parcelable.Creator<VehicleDiagnosticsSpec> CREATOR = new Parcelable.Creator<VehicleDiagnosticsSpec>() {
        @Override
        public VehicleDiagnosticsSpec createFromParcel(Parcel source) {
            return new VehicleDiagnosticsSpec(source);
        }

        @Override
        public VehicleDiagnosticsSpec[] newArray(int size) {
            return new VehicleDiagnosticsSpec[size];
        }
    };
}
