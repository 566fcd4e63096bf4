/*
 * Reads a "vehicles" array and an integer "map_refresh_rate" for a map view.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.Vehicle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapVehiclesResponse extends BaseResponse {

    private List<Vehicle> vehicles;
    private int mapRefreshRate;

    public List<Vehicle> getVehicles() {
        return vehicles;
    }

    public int getMapRefreshRate() {
        return mapRefreshRate;
    }

    /**
     * The list is replaced on each call, and vehicles are added in array order, so three entries
     * give three Vehicles. A missing key makes getJSONArray or getInt throw a JSONException. If
     * only the rate is missing, the new vehicles are kept and the rate keeps its old value.
     */
    public void parse(String json) throws Exception {
        vehicles = new ArrayList<Vehicle>();
        JSONObject jsonResponse = new JsonPayload(json);
        JSONArray vs = jsonResponse.getJSONArray("vehicles");
        for (int i = 0; i < vs.length(); i++) {
            vehicles.add(Vehicle.fromJson(vs.getJSONObject(i)));
        }
        mapRefreshRate = jsonResponse.getInt("map_refresh_rate");
    }
}
