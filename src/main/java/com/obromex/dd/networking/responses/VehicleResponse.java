/*
 * Reads the "vehicle" object into a Vehicle. A missing key passes null to Vehicle.fromJson.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.Vehicle;

public class VehicleResponse extends BaseResponse {

    private Vehicle vehicle;

    public void parse(String json) throws Exception {
        vehicle = Vehicle.fromJson(new JsonPayload(json).optJSONObject("vehicle"));
    }

    public Vehicle getVehicle() {
        return vehicle;
    }
}
