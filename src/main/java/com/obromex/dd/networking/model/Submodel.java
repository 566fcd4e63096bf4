/*
 * Holds three strings (body, model name and nice name), filled either from a JSON object through
 * fromJson or from a Parcel through CREATOR, and written back out by writeToParcel. The JSON path
 * and the parcel path are separate, so each must be kept in step with the fields on its own.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Submodel implements Parcelable {
    private String body;
    private String modelName;
    private String niceName;

    public Submodel(){}

    public Submodel(String body, String modelName, String niceName) {
        this.body = body;
        this.modelName = modelName;
        this.niceName = niceName;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getNiceName() {
        return niceName;
    }

    public void setNiceName(String niceName) {
        this.niceName = niceName;
    }

    /**
     * Missing keys come back from optString as empty strings rather than null, so a Submodel built
     * here never holds null fields.
     */
    public static Submodel fromJson(JSONObject jsonObject){
        String body = jsonObject.optString("body");
        String modelName = jsonObject.optString("modelName");
        String niceName = jsonObject.optString("niceName");
        return new Submodel(body, modelName, niceName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.body);
        dest.writeString(this.modelName);
        dest.writeString(this.niceName);
    }

    protected Submodel(Parcel in) {
        this.body = in.readString();
        this.modelName = in.readString();
        this.niceName = in.readString();
    }

    public static final Creator<Submodel> CREATOR = new Creator<Submodel>() {
        @Override
        public Submodel createFromParcel(Parcel source) {
            return new Submodel(source);
        }

        @Override
        public Submodel[] newArray(int size) {
            return new Submodel[size];
        }
    };
}
