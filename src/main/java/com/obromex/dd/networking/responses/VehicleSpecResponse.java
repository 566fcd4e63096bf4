/*
 * Parses the response body with GeocodeResponse.parse and exposes the result through
 * getVehicleSpec; it is null before parse.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.GeocodeResponse;

public class VehicleSpecResponse extends BaseResponse {

    private GeocodeResponse vehicleSpec;

    @Override
    public void parse(String response) throws Exception {
        vehicleSpec = GeocodeResponse.parse(response);
    }

    public GeocodeResponse getVehicleSpec() {
        return vehicleSpec;
    }
}
