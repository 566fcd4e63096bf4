/*
 * Holds a vehicle model's id, name and nice name, built from JSON or a Parcel.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Model implements Parcelable {

    /**
     * Unlike Make, the id is a string, read with optString and parceled as a string.
     */
    private String id;
    private String name;
    private String niceName;

    public Model() {
    }

    public Model(String id, String name, String niceName) {
        this.id = id;
        this.name = name;
        this.niceName = niceName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    /**
     * Missing keys, including the id, become empty strings rather than errors.
     */
    public static Model fromJson(JSONObject jsonObject) {
        String id = jsonObject.optString("id");
        String name = jsonObject.optString("name");
        String niceName = jsonObject.optString("niceName");
        return new Model(id, name, niceName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the parcel constructor: id, name, nice name.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.niceName);
    }

    protected Model(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.niceName = in.readString();
    }

    public static final Parcelable.Creator<Model> CREATOR = new Parcelable.Creator<Model>() {
        @Override
        public Model createFromParcel(Parcel source) {
            return new Model(source);
        }

        @Override
        public Model[] newArray(int size) {
            return new Model[size];
        }
    };
}
