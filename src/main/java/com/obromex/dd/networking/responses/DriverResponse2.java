/*
 * Builds a Driver from the body, wrapped in a JsonPayload, with Driver.fromJson.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.Driver;

public class DriverResponse2 extends BaseResponse {

    private Driver driver;

    public void parse(String json) throws Exception {
        driver = Driver.fromJson(new JsonPayload(json));
    }

    public Driver getDriver() {
        return driver;
    }
}
