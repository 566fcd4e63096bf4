/*
 * Describes a driving-time window limit that extends Limit. fromJson fills the shared Limit fields
 * through Limit.fillFromJson and then the two time-of-day strings. toJson starts from the base
 * JSON and adds those two strings. Parcelling writes and reads the base fields before this class's
 * own.
 */
package com.obromex.dd.networking.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.selective.drive.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DrivingTime extends Limit implements Parcelable {
    @Override
    public String buildDisplayName(Context context) {
        return context.getString(R.string.DrivingLimits_driving_time_title);
    }

    @Override
    public String getType() {
        // Falls back to "driving_time" when no type was set or it is empty.
        if (type == null || type.isEmpty()) {
            return "driving_time";
        }
        return type;
    }

    private String drivingTimeFrom;
    private String drivingTimeTo;

    public static DrivingTime fromJson(JSONObject jsonObject) {
        // The cast holds as long as fillFromJson returns the object passed in.
        DrivingTime drivingTime = (DrivingTime) Limit.fillFromJson(new DrivingTime(), jsonObject);
        // A missing or non-boolean active key makes the limit inactive.
        drivingTime.setActive(jsonObject.optBoolean("active", false));
        // Missing time keys become "", never null, so toJson emits both keys for an object built
        // here.
        drivingTime.setDrivingTimeFrom(jsonObject.optString("driving_time_from"));
        drivingTime.setDrivingTimeTo(jsonObject.optString("driving_time_to"));
        return drivingTime;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = super.toJsonBase();
        jsonObject.put("driving_time_from", drivingTimeFrom);
        jsonObject.put("driving_time_to", drivingTimeTo);
        return jsonObject;
    }

    public String getDrivingTimeFrom() {
        return drivingTimeFrom;
    }

    public void setDrivingTimeFrom(String drivingTimeFrom) {
        this.drivingTimeFrom = drivingTimeFrom;
    }

    public String getDrivingTimeTo() {
        return drivingTimeTo;
    }

    public void setDrivingTimeTo(String drivingTimeTo) {
        this.drivingTimeTo = drivingTimeTo;
    }

    public DrivingTime() {
        super();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields go first, which matches the constructor below calling super(in) before
        // reading the two strings.
        super.writeToParcel(dest, flags);
        dest.writeString(this.drivingTimeFrom);
        dest.writeString(this.drivingTimeTo);
    }

    protected DrivingTime(Parcel in) {
        super(in);
        this.drivingTimeFrom = in.readString();
        this.drivingTimeTo = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DrivingTime> CREATOR = new Parcelable.Creator<DrivingTime>() {
        @Override
        public DrivingTime createFromParcel(Parcel source) {
            return new DrivingTime(source);
        }

        @Override
        public DrivingTime[] newArray(int size) {
            return new DrivingTime[size];
        }
    };
}
