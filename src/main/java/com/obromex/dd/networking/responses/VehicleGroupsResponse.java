/*
 * Reads vehicle groups as a list, with one group as a fallback.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.VehicleGroup;

import java.util.ArrayList;

import org.json.JSONObject;

public class VehicleGroupsResponse extends BaseResponse {

    private ArrayList<VehicleGroup> vehicleGroups;
    private VehicleGroup vehicleGroup;

    public void parse(String json) throws Exception {
        JSONObject jsonObject = new JsonPayload(json);
        // optJSONArray gives null when "vehicles_groups" is missing, and parseList receives that
        // null. When the parsed list is empty, the whole top-level object is read as one group.
        vehicleGroups = VehicleGroup.parseList(jsonObject.optJSONArray("vehicles_groups"));
        if (vehicleGroups.isEmpty()) {
            vehicleGroup = VehicleGroup.fromJson(jsonObject);
        }
    }

    public ArrayList<VehicleGroup> getVehicleGroups() {
        return vehicleGroups;
    }

    public VehicleGroup getVehicleGroup() {
        return vehicleGroup;
    }

    public void setVehicleGroups(ArrayList<VehicleGroup> vehicleGroups) {
        this.vehicleGroups = vehicleGroups;
    }
}
