/*
 * Base type for the driving limits a server returns: max speed, daily mileage, boundary, driving
 * time and destination. parseLimit reads the "type" field and lets the matching subclass factory
 * build the specific object; fillFromJson then copies the common id, timestamps, type and info
 * message onto it. Unknown types yield null. Subclasses supply their own type name, JSON body and
 * fallback display name, and toJsonBase gives them a starting object that holds the active flag.
 * The shared fields are parceled here in a fixed order.
 */
package com.obromex.dd.networking.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.obromex.dd.networking.JsonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Limit implements Parcelable {

    private String displayName;
    private String id;
    String type;
    private String infoMessage;
    private boolean active;
    private String createdAt;
    private String updatedAt;

    private TypedGeofences geofences;

    /**
     * For example, {"type":"daily_mileage",...} goes through DailyMileage.fromJson and then
     * fillFromJson, while {"type":"other"} returns null without reading anything else.
     */
    public static Limit parseLimit(String json) throws JSONException {
        final JSONObject jobj = new JsonPayload(json);
        final String type = jobj.optString("type");
        switch (type) {
            case "constant_max_speed":
                return fillFromJson(ConstantMaxSpeed.fromJson(jobj), jobj);
            case "daily_mileage":
                return fillFromJson(DailyMileage.fromJson(jobj), jobj);
            case "boundary_item":
                return fillFromJson(BoundaryItem.fromJson(jobj), jobj);
            case "driving_time":
                return fillFromJson(DrivingTime.fromJson(jobj), jobj);
            case "destination_item":
                return fillFromJson(DestinationItem.fromJson(jobj), jobj);
            default:
                return null;
        }
    }

    /**
     * Every known type delegates to the limit's own toJson; any other type gives an empty payload.
     */
    public static JSONObject toJsonOf(Limit limit) throws JSONException {
        switch (limit.getType()) {
            case "constant_max_speed":
                return limit.toJson();
            case "daily_mileage":
                return limit.toJson();
            case "boundary_item":
                return limit.toJson();
            case "driving_time":
                return limit.toJson();
            case "destination_item":
                return limit.toJson();
            default:
                return new JsonPayload();
        }
    }

    public abstract JSONObject toJson() throws JSONException;

    /**
     * Only the active flag is written here; subclasses add their own fields on top.
     */
    JSONObject toJsonBase() throws JSONException {
        final JSONObject jobj = new JsonPayload();
        jobj.put("active", active);
        return jobj;
    }

    /**
     * optString gives empty strings for absent keys, so missing common fields become "" rather
     * than null. The active flag and the display name are not set here.
     */
    static Limit fillFromJson(Limit limit, JSONObject jobj) {
        limit.id = jobj.optString("id");
        limit.updatedAt = jobj.optString("updated_at");
        limit.createdAt = jobj.optString("created_at");
        limit.type = jobj.optString("type");
        limit.infoMessage = jobj.optString("info_message");
        return limit;
    }

    Limit() {
    }

    public void setType(String type) {
        this.type = type;
    }

    public abstract String getType();

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    protected abstract String buildDisplayName(Context context);


    public String getDisplayName(Context context) {
        // A null or empty stored name falls back to the name the subclass builds.
        return displayName != null && !displayName.isEmpty() ? displayName : buildDisplayName(context);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.displayName);
        dest.writeString(this.id);
        dest.writeString(this.type);
        dest.writeString(this.infoMessage);
        dest.writeByte(this.active ? (byte) 1 : (byte) 0);
        dest.writeString(this.createdAt);
        dest.writeString(this.updatedAt);
        // The Parcel constructor must read these fields in exactly this order. Geofences are read
        // back into a fresh TypedGeofences using Coords' class loader.
        dest.writeList(this.geofences);
    }

    protected Limit(Parcel in) {
        this.displayName = in.readString();
        this.id = in.readString();
        this.type = in.readString();
        this.infoMessage = in.readString();
        this.active = in.readByte() != 0;
        this.createdAt = in.readString();
        this.updatedAt = in.readString();
        this.geofences = new TypedGeofences();
        in.readList(this.geofences, Coords.class.getClassLoader());
    }

    public interface ValueHolder {
        int getValue();

        void setValue(int val);
    }
}
