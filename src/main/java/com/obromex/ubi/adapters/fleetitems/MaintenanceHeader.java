/*
 * Item in MaintenanceSection's list placed just before the first non-repair action, carrying its
 * maintenance record.
 */
package com.obromex.ubi.adapters.fleetitems;

import com.obromex.dd.networking.model.Maintenance;

public class MaintenanceHeader {

    private Maintenance maintenance;

    public MaintenanceHeader(Maintenance maintenance) {
        this.maintenance = maintenance;
    }

    public Maintenance getMaintenance() {
        return maintenance;
    }
}
