package com.obromex.ubi.storage;

/**
 * SQL fragments for the vehicle-to-group link table.
 */
public class VehicleGroupSql {

    public static final String[] vehicleGroupColumns = {
            "vehicle_id",
            "group_id"
    };

    // Comma-separated ids of the groups the current vehicle belongs to
    public static String groupIdsSubquery() {
        // Correlated subquery: only valid inside a query whose FROM includes the vehicles table.
        return "(Select group_concat(" + "vehicle_groups" +"."+"group_id"+") as "+"group_ids" + " from " +
                "vehicle_groups" + " where " + "vehicles" +"._id="+"vehicle_groups"+".vehicle_id)";
    }

    // Comma-separated ids of the vehicles in the current group
    public static String vehicleIdsSubquery() {
        // Correlated subquery: the outer query must select from vehicle_group; yields NULL when
        // the group has no vehicles.
        return "(Select group_concat(" + "vehicle_groups" +"."+"vehicle_id"+") as "+ "vehicles_ids" + " from " +
                "vehicle_groups" + " where " + "vehicle_group" + "._id="+"vehicle_groups"+".group_id)";
    }

}
