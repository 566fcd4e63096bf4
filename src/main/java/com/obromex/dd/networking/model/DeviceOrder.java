/*
 * Carries a meid and a device kind, serializes them into a nested JSON payload and passes them
 * between components as a Parcelable; confirmed is a local flag that callers set.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceOrder implements Parcelable {

    private String meid;
    private String deviceKind;
    private boolean confirmed = false;

    private DeviceOrder(Parcel in) {
        meid = in.readString();
        deviceKind = in.readString();
    }

    public DeviceOrder(String meid, String deviceKind) {
        this.meid = meid;
        this.deviceKind = deviceKind;
    }

    public boolean getConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public String getMeid() {
        return meid;
    }

    public String getDeviceKind() {
        return deviceKind;
    }

    /**
     * Produces {"device": {"meid": ..., "device_kind": ...}}. A null field is left out of the
     * inner object, because JSONObject.put with a null value removes the key.
     */
    public static JSONObject toJsonPayload(DeviceOrder deviceOrder) throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject innerJson = new JSONObject();
        innerJson.put("meid", deviceOrder.getMeid());
        innerJson.put("device_kind", deviceOrder.getDeviceKind());
        json.put("device", innerJson);
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // meid is written before deviceKind, the order in which the private Parcel constructor
        // reads them.
        dest.writeString(this.meid);
        dest.writeString(this.deviceKind);
    }

    public static final Parcelable.Creator<DeviceOrder> CREATOR = new Parcelable.Creator<DeviceOrder>() {
        @Override
        public DeviceOrder createFromParcel(Parcel source) {
            return new DeviceOrder(source);
        }

        @Override
        public DeviceOrder[] newArray(int size) {
            return new DeviceOrder[size];
        }
    };
}
