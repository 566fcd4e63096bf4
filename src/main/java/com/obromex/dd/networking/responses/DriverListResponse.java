/*
 * Turns the body into a DetailWrapper with ScoreComponentsParser.parse.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.details.DetailWrapper;
import com.obromex.dd.networking.parser.ScoreComponentsParser;

public class DriverListResponse extends BaseResponse {

    private DetailWrapper drivers;

    public DetailWrapper getDrivers() {
        return drivers;
    }

    public void parse(String json) throws Exception {
        this.drivers = ScoreComponentsParser.parse(new JsonPayload(json));
    }
}
