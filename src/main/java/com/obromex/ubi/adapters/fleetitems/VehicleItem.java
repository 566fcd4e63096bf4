/*
 * Selection is membership of the vehicle in a list shared by reference, so selecting here is
 * visible to every item and caller holding that list; contains and remove rely on Vehicle's
 * equals.
 */
package com.obromex.ubi.adapters.fleetitems;

import com.obromex.dd.networking.model.Vehicle;

import java.util.List;

public class VehicleItem {

    private Vehicle vehicle;
    private List<Vehicle> selectedVehicles;

    public VehicleItem(Vehicle vehicle, List<Vehicle> selectedVehicles) {
        this.vehicle = vehicle;
        this.selectedVehicles = selectedVehicles;
    }

    /**
     * The contains check keeps the vehicle in the shared list at most once.
     */
    public void select() {
        if (!selectedVehicles.contains(vehicle)) {
            selectedVehicles.add(vehicle);
        }
    }

    /**
     * Removes one matching entry; since select never adds duplicates, this clears the selection.
     */
    public void deselect() {
        if (selectedVehicles.contains(vehicle)) {
            selectedVehicles.remove(vehicle);
        }
    }

    public boolean isSelected() {
        return selectedVehicles.contains(vehicle);
    }

    public Vehicle getVehicle() {
        return vehicle;
    }
}
