/*
 * Reads the "vehicles" array into a list of Vehicle.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.Vehicle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VehiclesResponse extends BaseResponse {

    private ArrayList<Vehicle> vehicles = new ArrayList<>();

    public void parse(String json) throws Exception {
        JSONObject o = new JsonPayload(json);
        // Resetting first means a reply without the key, or with a non-array value, leaves an
        // empty list and not the previous vehicles.
        vehicles = new ArrayList<>();
        JSONArray vehiclesArray = o.optJSONArray("vehicles");
        if (vehiclesArray != null) {
            for (int i = 0; i < vehiclesArray.length(); i++) {
                // Each element is cast to JSONObject, so a non-object entry throws a
                // ClassCastException.
                vehicles.add(Vehicle.fromJson((JSONObject) vehiclesArray.get(i)));
            }
        }
    }

    public ArrayList<Vehicle> getVehicles() {
        return vehicles;
    }

    public void setVehicles(ArrayList<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }
}
