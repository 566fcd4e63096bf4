/*
 * Parses a device description from JSON into a value with no setters, passes it between components
 * as a Parcelable, and stores its fields in the app's default SharedPreferences. fromJson turns
 * some raw strings into flags, such as the trip and installed states. saveToPreferences compares
 * the stored device type with the new one before overwriting it, so a change of type is reported
 * through DeviceUtils before the new values are written. Coordinates stay as the strings received,
 * defaulting to "0".
 */
package com.obromex.dd.networking.model;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.obromex.dd.UBIApplication;
import com.obromex.ubi.utils.DeviceUtils;

import org.json.JSONObject;

public class DeviceSpec implements Parcelable {
    private String deviceType;
    private String meid;
    private boolean events;
    private boolean inTrip;
    private String latitude;
    private String longitude;
    private String locationDate;
    private boolean active;
    private long tripStopDuration;
    private String proximity;
    private long major;
    private long minor;

    /**
     * Private; outside callers get instances through fromJson or the parcel CREATOR.
     */
    private DeviceSpec(String deviceType, String meid, boolean events, boolean inTrip, String latitude, String longitude, String locationDate, boolean active, long tripStopDuration, String proximity, long major, long minor) {
        this.deviceType = deviceType;
        this.meid = meid;
        this.events = events;
        this.inTrip = inTrip;
        this.latitude = latitude;
        this.longitude = longitude;
        this.locationDate = locationDate;
        this.active = active;
        this.tripStopDuration = tripStopDuration;
        this.proximity = proximity;
        this.major = major;
        this.minor = minor;
    }

    public boolean getActive() {
        return active;
    }

    private String getDeviceType() {
        return deviceType;
    }

    private String getMeid() {
        return meid;
    }

    private boolean getEvents() {
        return events;
    }

    private boolean getInTrip() {
        return inTrip;
    }

    private String getLatitude() {
        return latitude;
    }

    private String getLongitude() {
        return longitude;
    }

    public long getTripStopDuration() {
        return tripStopDuration;
    }

    public String getProximity() {
        return proximity;
    }

    public long getMajor() {
        return major;
    }

    public long getMinor() {
        return minor;
    }

    public static DeviceSpec fromJson(JSONObject jsonObject) {
        String deviceType = jsonObject.optString("type");
        String meid = jsonObject.optString("meid");
        boolean events = jsonObject.optBoolean("events");
        // in_trip counts as true when its string form is non-empty; a missing key gives an empty
        // string and so false.
        boolean inTrip = !TextUtils.isEmpty(jsonObject.optString("in_trip"));
        String latitude = jsonObject.optString("latitude", "0");
        String longitude = jsonObject.optString("longitude", "0");
        String locationDate = jsonObject.optString("location_date");
        // Active unless device_status is exactly "not_installed"; a missing status reads as an
        // empty string and so counts as active.
        boolean active = !jsonObject.optString("device_status").equals("not_installed");
        long tripStopDuration = jsonObject.optLong("trip_stop_duration");
        String proximity = jsonObject.optString("proximity");
        long major = jsonObject.optLong("major");
        long minor = jsonObject.optLong("minor");
        return new DeviceSpec(deviceType, meid, events, inTrip, latitude, longitude, locationDate, active, tripStopDuration, proximity, major, minor);
    }

    public static void saveToPreferences(DeviceSpec deviceSpec) {
        // Uses the application context from UBIApplication, so no Activity is needed.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UBIApplication.getAppContext());
        SharedPreferences.Editor editor = preferences.edit();
        String deviceType = deviceSpec.getDeviceType();
        // Runs before the new type is written, while the old type is still in preferences. With no
        // stored type, the empty default makes any non-empty type count as a change.
        if (!deviceType.equals(preferences.getString("deviceType", ""))) {
            DeviceUtils.onDeviceTypeChanged();
        }
        editor.putBoolean("deviceSet", true);
        editor.putString("deviceType", deviceType);
        editor.putString("deviceMEID", deviceSpec.getMeid());
        editor.putBoolean("deviceEvents", deviceSpec.getEvents());
        editor.putBoolean("deviceInTrip", deviceSpec.getInTrip());
        editor.putString("deviceLatitude", deviceSpec.getLatitude());
        editor.putString("deviceLongitude", deviceSpec.getLongitude());
        editor.putBoolean("deviceActive", deviceSpec.getActive());
        // The server value in seconds is stored in milliseconds; for example, 90 becomes 90000.
        editor.putLong("tripStopDuration", deviceSpec.getTripStopDuration() * 1000); // s to ms
        editor.putString("proximity", deviceSpec.getProximity());
        editor.putLong("major", deviceSpec.getMajor());
        editor.putLong("minor", deviceSpec.getMinor());
        // apply() commits the edits in memory at once and writes to disk in the background, so no
        // result or error comes back here.
        editor.apply();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean goes out as one byte, 1 for true. The Parcel constructor reads the fields
        // in this same order and treats any non-zero byte as true.
        dest.writeString(this.deviceType);
        dest.writeString(this.meid);
        dest.writeByte(this.events ? (byte) 1 : (byte) 0);
        dest.writeByte(this.inTrip ? (byte) 1 : (byte) 0);
        dest.writeString(this.latitude);
        dest.writeString(this.longitude);
        dest.writeString(this.locationDate);
        dest.writeByte(this.active ? (byte) 1 : (byte) 0);
        dest.writeLong(this.tripStopDuration);
        dest.writeString(this.proximity);
        dest.writeLong(this.major);
        dest.writeLong(this.minor);
    }

    protected DeviceSpec(Parcel in) {
        this.deviceType = in.readString();
        this.meid = in.readString();
        this.events = in.readByte() != 0;
        this.inTrip = in.readByte() != 0;
        this.latitude = in.readString();
        this.longitude = in.readString();
        this.locationDate = in.readString();
        this.active = in.readByte() != 0;
        this.tripStopDuration = in.readLong();
        this.proximity = in.readString();
        this.major = in.readLong();
        this.minor = in.readLong();
    }

    public static final Creator<DeviceSpec> CREATOR = new Creator<DeviceSpec>() {
        @Override
        public DeviceSpec createFromParcel(Parcel source) {
            return new DeviceSpec(source);
        }

        @Override
        public DeviceSpec[] newArray(int size) {
            return new DeviceSpec[size];
        }
    };
}
