/*
 * Models one health alert read from a server JSON array and carries it between Android components
 * as a Parcelable. fromJsonArray turns each array element into an item and pulls the optional code
 * out of a nested "data" object. The public seen flag is not part of the JSON; callers set it, and
 * parceling keeps it.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthAlertItem implements Parcelable{

    private long id;
    private String createdAt;
    private boolean active;
    private String alertType;
    private String description;
    private String code;

    public static final Creator<HealthAlertItem> CREATOR = new Creator<HealthAlertItem>() {
        @Override
        public HealthAlertItem createFromParcel(Parcel in) {
            return new HealthAlertItem(in);
        }

        @Override
        public HealthAlertItem[] newArray(int size) {
            return new HealthAlertItem[size];
        }
    };

    /**
     * Not read from JSON or set by the constructor, so it starts false; writeToParcel and the
     * Parcel constructor preserve it.
     */
    public boolean seen;

    public HealthAlertItem(long id, String createdAt, boolean active, String alertType, String description, String code) {
        this.id = id;
        this.createdAt = createdAt;
        this.active = active;
        this.alertType = alertType;
        this.description = description;
        this.code = code;
    }

    public long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public boolean isActive() {
        return active;
    }

    public String getAlertType() {
        return alertType;
    }

    /**
     * Required fields use the throwing getters. If any element lacks id, created_at, active,
     * alert_type or description, the whole call ends with a JSONException and no partial list is
     * returned.
     */
    public static ArrayList<HealthAlertItem> fromJsonArray(JSONArray array) throws JSONException {
        ArrayList<HealthAlertItem> arr = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject s = array.getJSONObject(i);
            long id = s.getLong("id");
            String created_at = s.getString("created_at");
            boolean active = s.getBoolean("active");
            String alert_type = s.getString("alert_type");
            String description = s.getString("description");
            // isNull is true for a missing or null "data", which leaves code as the empty string;
            // optString also gives an empty string when data has no "code".
            String code = "";
            if (!s.isNull("data")) {
               JSONObject data = s.getJSONObject("data");
               code = data.optString("code");
            }
            arr.add(new HealthAlertItem(id, created_at, active, alert_type, description, code));
        }
        return arr;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the reading constructor exactly. Booleans travel as single bytes,
        // with 1 meaning true.
        dest.writeLong(this.id);
        dest.writeString(this.createdAt);
        dest.writeByte(this.active ? (byte) 1 : (byte) 0);
        dest.writeString(this.alertType);
        dest.writeString(this.description);
        dest.writeString(this.code);
        dest.writeByte(this.seen ? (byte) 1 : (byte) 0);
    }

    protected HealthAlertItem(Parcel in) {
        this.id = in.readLong();
        this.createdAt = in.readString();
        this.active = in.readByte() != 0;
        this.alertType = in.readString();
        this.description = in.readString();
        this.code = in.readString();
        this.seen = in.readByte() != 0;
    }

}
