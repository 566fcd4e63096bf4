/*
 * Builds the login result from a server JSON string and carries it between Android components as a
 * Parcelable. fromJson reads the auth key, then the optional support email, driver, device,
 * vehicles and vehicle groups. The email, driver and device are also saved to app preferences as
 * they are parsed, so calling fromJson has that side effect. The parcel constructor must read
 * fields in the order writeToParcel writes them: vehicles, vehicle groups, driver, auth key,
 * device.
 */
package com.obromex.dd.networking.model;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.JsonPayload;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginSpecResponse implements Parcelable {

    private String authKey;
    private Driver driver;
    private DeviceSpec device;
    /**
     * Starts as an empty list, so getVehicles returns an empty list when the response has no
     * vehicles key, and the parcel constructor can read straight into it.
     */
    private ArrayList<Vehicle> vehicles = new ArrayList<>();
    private ArrayList<VehicleGroup> vehicleGroups;

    /**
     * Only fromJson uses this. It pre-fills an empty Driver so the driver is non-null even when
     * the response has no driver object; the device gets no such default and stays null.
     */
    private LoginSpecResponse() {
        this.driver = new Driver();
    }

    public ArrayList<Vehicle> getVehicles() {
        return vehicles;
    }

    private void setVehicles(ArrayList<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }

    public ArrayList<VehicleGroup> getVehicleGroups() {
        return vehicleGroups;
    }

    private void setVehicleGroups(ArrayList<VehicleGroup> vehicleGroups) {
        this.vehicleGroups = vehicleGroups;
    }

    public String getAuthKey() {
        return authKey;
    }

    private void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    private void setDriver(Driver driver) {
        this.driver = driver;
    }

    private void setDevice(DeviceSpec device) {
        this.device = device;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static LoginSpecResponse fromJson(String jsonString) throws JSONException {
        JsonPayload jsonPayload = new JsonPayload(jsonString);
        LoginSpecResponse spec = new LoginSpecResponse();
        // auth_key is the only key read with no presence check or default, so it is treated as
        // required.
        spec.setAuthKey(jsonPayload.getString("auth_key"));
        String email = jsonPayload.optString("support_email", "");
        // Only a non-empty email is stored, so a missing or empty value leaves any email saved
        // earlier untouched; apply() commits asynchronously.
        if (!email.equals("")) {
            SharedPreferences.Editor e = UBIApplication.getPreferences().edit();
            e.putString("support_email", email);
            e.apply();
        }
        if (jsonPayload.has("driver")) {
            Driver driver = Driver.fromJson(jsonPayload.getJSONObject("driver"));
            Driver.saveToPreferences(driver);
            spec.setDriver(driver);
        }
        if (jsonPayload.has("device")) {
            DeviceSpec device = DeviceSpec.fromJson(jsonPayload.getJSONObject("device"));
            DeviceSpec.saveToPreferences(device);
            spec.setDevice(device);
        }
        if (jsonPayload.has("vehicles")) {
            JSONArray vehiclesJsonArray = jsonPayload.getJSONArray("vehicles");
            ArrayList<Vehicle> vehicles = new ArrayList<>();
            for (int i = 0; i < vehiclesJsonArray.length(); i++) {
                Vehicle vehicle = Vehicle.fromJson(vehiclesJsonArray.getJSONObject(i));
                vehicles.add(vehicle);
            }
            spec.setVehicles(vehicles);
        }
        // optJSONArray yields null for a missing or non-array value. That case and an empty array
        // both leave an empty list, so getVehicleGroups never returns null after fromJson.
        JSONArray vehiclesGroupsJsonArray = jsonPayload.optJSONArray("vehicles_groups");
        ArrayList<VehicleGroup> vehicleGroups = new ArrayList<>();
        if (vehiclesGroupsJsonArray != null && vehiclesGroupsJsonArray.length() > 0) {
            vehicleGroups = VehicleGroup.parseList(vehiclesGroupsJsonArray);
        }
        spec.setVehicleGroups(vehicleGroups);

        return spec;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.vehicles);
        dest.writeList(this.vehicleGroups);
        dest.writeParcelable(this.driver, flags);
        dest.writeString(this.authKey);
        dest.writeParcelable(this.device, flags);
    }

    protected LoginSpecResponse(Parcel in) {
        // Appends to the list made by the field initializer, matching the first writeList in
        // writeToParcel.
        in.readList(this.vehicles, Vehicle.class.getClassLoader());
        this.vehicleGroups = new ArrayList<>();
        in.readList(this.vehicleGroups, VehicleGroup.class.getClassLoader());
        this.driver = in.readParcelable(Driver.class.getClassLoader());
        this.authKey = in.readString();
        this.device = in.readParcelable(DeviceSpec.class.getClassLoader());
    }

    public static final Creator<LoginSpecResponse> CREATOR = new Creator<LoginSpecResponse>() {
        @Override
        public LoginSpecResponse createFromParcel(Parcel source) {
            return new LoginSpecResponse(source);
        }

        @Override
        public LoginSpecResponse[] newArray(int size) {
            return new LoginSpecResponse[size];
        }
    };
}
