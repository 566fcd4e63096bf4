/*
 * Pairs a vehicle group with its VehicleItem children. Child selection is stored in the
 * selected-vehicles list each VehicleItem was given, so these methods read and change that list;
 * the group's own selected flag is separate and not kept in step with it.
 */
package com.obromex.ubi.adapters.fleetitems;

import com.obromex.dd.networking.model.VehicleGroup;

import java.util.List;

public class VehicleGroupItem {

    private VehicleGroup group;
    private List<VehicleItem> items;
    private boolean selected;

    public VehicleGroupItem(VehicleGroup group, List<VehicleItem> items) {
        this.group = group;
        this.items = items;
        selected = false;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public List<VehicleItem> getItems() {
        return items;
    }

    /**
     * An empty group returns false, so it never shows as fully selected; otherwise it stops at the
     * first unselected child.
     */
    public boolean areAllChildrenSelected() {

        if (items.isEmpty()) {
            return false;
        }

        boolean result = true;
        for (VehicleItem vehicleItem : items) {
            if (!vehicleItem.isSelected()) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Each select adds a vehicle only if it is missing, so repeated calls create no duplicates.
     */
    public void selectAll() {
        for (VehicleItem vehicleItem: items) {
            vehicleItem.select();
        }
    }

    public void deselectAll() {
        for (VehicleItem vehicleItem: items) {
            vehicleItem.deselect();
        }
    }

    public VehicleGroup getGroup() {
        return group;
    }
}
