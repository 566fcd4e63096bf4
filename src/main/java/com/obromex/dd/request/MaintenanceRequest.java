/*
 * A RoboSpice request that returns a vehicle's maintenance items of one MaintenanceTiming, both
 * fixed at construction, read from the database into a MaintenanceResponse.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Maintenance;
import com.obromex.dd.networking.responses.MaintenanceResponse;
import com.octo.android.robospice.request.SpiceRequest;

public class MaintenanceRequest extends SpiceRequest {

    private final long vehicleId;
    private final Maintenance.MaintenanceTiming maintenanceType;

    public MaintenanceRequest(long vehicleId, Maintenance.MaintenanceTiming maintenanceType) {
        super(MaintenanceResponse.class);
        this.vehicleId = vehicleId;
        this.maintenanceType = maintenanceType;
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return execute();
    }

    public MaintenanceResponse execute() throws Exception {
        MaintenanceResponse maintenanceResponse = new MaintenanceResponse();
        // The timing filter is passed straight to the database query.
        maintenanceResponse.setMaintenances(UBIApplication.getDatabase().getMaintenances(vehicleId, maintenanceType));
        return maintenanceResponse;
    }
}
