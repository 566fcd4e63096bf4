/*
 * Turns the body into PagedItems with WeeklyTripsParser.parse and stores the result through the
 * setter.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.PagedItems;
import com.obromex.dd.networking.parser.WeeklyTripsParser;

public class DriverResponse extends BaseResponse {

    private PagedItems driver;

    public PagedItems getDriver() {
        return driver;
    }

    public void setDriver(PagedItems driver) {
        this.driver = driver;
    }

    public void parse(String json) throws Exception {
        setDriver(WeeklyTripsParser.parse(new JsonPayload(json)));
    }
}
