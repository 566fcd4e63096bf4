/*
 * Holds a vehicle make's id, name and nice name, built from JSON or a Parcel.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Make implements Parcelable {

    private long id;
    private String name;
    private String niceName;

    public Make() {
    }

    public Make(long id, String name, String niceName) {
        this.id = id;
        this.name = name;
        this.niceName = niceName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNiceName() {
        return niceName;
    }

    public void setNiceName(String niceName) {
        this.niceName = niceName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Uses opt readers, so a missing id becomes 0 and missing names become empty strings; the nice
     * name is read from the camel-case key niceName.
     */
    public static Make fromJson(JSONObject jsonObject) {
        long id = jsonObject.optLong("id");
        String name = jsonObject.optString("name");
        String niceName = jsonObject.optString("niceName");
        return new Make(id, name, niceName);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the parcel constructor: id, name, nice name.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.niceName);
    }

    /**
     * Reads back in the order writeToParcel wrote; a mismatch would shift every field.
     */
    protected Make(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.niceName = in.readString();
    }

    public static final Parcelable.Creator<Make> CREATOR = new Parcelable.Creator<Make>() {
        @Override
        public Make createFromParcel(Parcel source) {
            return new Make(source);
        }

        @Override
        public Make[] newArray(int size) {
            return new Make[size];
        }
    };
}
