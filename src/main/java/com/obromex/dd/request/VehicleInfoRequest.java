/*
 * A RoboSpice request that reads a vehicle's alert specs from the database and returns them as the
 * items of a PagedItems, set as the driver of a DriverResponse.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.PagedItems;
import com.obromex.dd.networking.responses.DriverResponse;
import com.octo.android.robospice.request.SpiceRequest;

public class VehicleInfoRequest extends SpiceRequest {

    private final long vehicleId;

    public VehicleInfoRequest(long vehicleId) {
        super(DriverResponse.class);
        this.vehicleId = vehicleId;
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return execute();
    }

    public DriverResponse execute() throws Exception {

        DriverResponse driverResponse = new DriverResponse();

        PagedItems driver = new PagedItems();

        // The whole spec list becomes the items; nothing here sets paging values.
        driver.setItems(UBIApplication.getDatabase().getVehicleAlertSpecs(vehicleId));

        driverResponse.setDriver(driver);
        return driverResponse;
    }


}
