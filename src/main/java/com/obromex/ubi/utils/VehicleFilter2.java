/*
 * Declares a single operation that returns a filtered list for a given list of vehicles.
 */
package com.obromex.ubi.utils;

import com.obromex.dd.networking.model.Vehicle;

import java.util.List;

public abstract class VehicleFilter2 {
    public abstract List<Vehicle> filterVehicles(List<Vehicle> vehicles);
}
