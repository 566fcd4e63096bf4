/*
 * Parses a server check response into vehicles, vehicle groups, driver, auth key, device spec and
 * application info, and carries them as a Parcelable. parse reads these parts only when "status"
 * is "success". Along the way it hands the driver, app info and device spec to their
 * saveToPreferences methods, so parsing has effects beyond the returned object. Any other status
 * gives empty vehicle and group lists and leaves every other field null.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obromex.dd.networking.JsonPayload;

public class ServerCheckSpecResponse implements Parcelable {
    private ArrayList<Vehicle> vehicles;
	private ArrayList<VehicleGroup> vehicleGroups;
	private Driver driver;
	private String authKey;
	private DeviceSpec deviceSpec;
	private ApplicationSpecInfo appInfo;

	private ServerCheckSpecResponse(ArrayList<Vehicle> vehicles, ArrayList<VehicleGroup> vehicleGroups, Driver driver,
									String authKey, DeviceSpec deviceSpec, ApplicationSpecInfo appInfo) {
		this.vehicles = vehicles;
		this.vehicleGroups = vehicleGroups;
		this.driver = driver;
		this.authKey = authKey;
		this.deviceSpec = deviceSpec;
		this.appInfo = appInfo;
	}

	/**
	 * This constructor fills only vehicles and driver, and leaves vehicleGroups, authKey,
	 * deviceSpec and appInfo null.
	 */
	public ServerCheckSpecResponse() {
		vehicles = new ArrayList<>();
		driver = new Driver();
	}

	public ApplicationSpecInfo getAppInfo() {
		return appInfo;
	}

	public DeviceSpec getDeviceSpec() {
		return deviceSpec;
	}

	public ArrayList<Vehicle> getVehicles() {
		return vehicles;
	}

	public ArrayList<VehicleGroup> getVehicleGroups() {
		return vehicleGroups;
	}

	public String getAuthKey() {
		return authKey;
	}

	public static ServerCheckSpecResponse parse(String input) throws JSONException {
		ArrayList<Vehicle> vehicles = new ArrayList<>();
		ArrayList<VehicleGroup> vehicleGroups = new ArrayList<>();
		ServerCheckSpecResponse output;
		Driver driver = null;
		String authKey = null;
		DeviceSpec deviceSpec = null;
		ApplicationSpecInfo appInfo = null;
		JsonPayload status = new JsonPayload(input);

		// Only an exact, case-sensitive "success" leads to parsing. Any other status skips
		// straight to building the result from the defaults declared above.
		if (status.getString("status").equals("success")) {

			// Both branches give the same optString result for "auth_key", so authKey is that
			// text, which is empty when the comparison matches.
			authKey = status.optString("auth_key").equals("") ? "" : status.optString("auth_key");

			if(status.has("driver")){
				driver = Driver.fromJson(status.getJSONObject("driver"));
				// Each part is saved as soon as it is parsed, so if a later part throws, the
				// earlier saves have already happened even though parse returns no object.
				Driver.saveToPreferences(driver);
			}
			if(status.has("info")) {
				appInfo = ApplicationSpecInfo.fromJson(status.getJSONObject("info"));
				ApplicationSpecInfo.saveToPreferences(appInfo);
			}
			if (status.has("vehicles")) {
				JSONArray vehicleArray = status.getJSONArray("vehicles");

				for (int i = 0; i < vehicleArray.length(); i++){
					JSONObject vehicle = vehicleArray.getJSONObject(i);
					vehicles.add(Vehicle.fromJson(vehicle));
				}
			}
			if(status.has("device")){
				deviceSpec = DeviceSpec.fromJson(status.getJSONObject("device"));
				DeviceSpec.saveToPreferences(deviceSpec);
			}

			JSONArray jsonArray = status.optJSONArray("vehicles_groups");
			// An absent or empty "vehicles_groups" array leaves the empty list created above, so
			// after parse getVehicleGroups returns a non-null list.
			if (jsonArray != null && jsonArray.length() > 0) {
				vehicleGroups = VehicleGroup.parseList(jsonArray);
			}
		}

		output = new ServerCheckSpecResponse(vehicles, vehicleGroups, driver, authKey, deviceSpec, appInfo);
		return output;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeList stores each element together with its class, so readList needs the Vehicle and
		// VehicleGroup class loaders. The six fields must be read back in the order they are
		// written here.
		dest.writeList(this.vehicles);
		dest.writeList(this.vehicleGroups);
		dest.writeParcelable(this.driver, flags);
		dest.writeString(this.authKey);
		dest.writeParcelable(this.deviceSpec, flags);
		dest.writeParcelable(this.appInfo, flags);
	}

	protected ServerCheckSpecResponse(Parcel in) {
		this.vehicles = new ArrayList<>();
		in.readList(this.vehicles, Vehicle.class.getClassLoader());
		this.vehicleGroups = new ArrayList<>();
		in.readList(this.vehicleGroups, VehicleGroup.class.getClassLoader());
		this.driver = in.readParcelable(Driver.class.getClassLoader());
		this.authKey = in.readString();
		this.deviceSpec = in.readParcelable(DeviceSpec.class.getClassLoader());
		this.appInfo = in.readParcelable(ApplicationSpecInfo.class.getClassLoader());
	}

	public static final Parcelable.Creator<ServerCheckSpecResponse> CREATOR = new Parcelable.Creator<ServerCheckSpecResponse>() {
		@Override
		public ServerCheckSpecResponse createFromParcel(Parcel source) {
			return new ServerCheckSpecResponse(source);
		}

		@Override
		public ServerCheckSpecResponse[] newArray(int size) {
			return new ServerCheckSpecResponse[size];
		}
	};
}
