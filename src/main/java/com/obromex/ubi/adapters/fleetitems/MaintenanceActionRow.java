/*
 * Row wrapper used in MaintenanceSection's item list: holds one action plus a selection flag,
 * starting false, that selectAllActions sets and getSelectedActions reads.
 */
package com.obromex.ubi.adapters.fleetitems;

import com.obromex.dd.networking.model.MaintenanceAction;

public class MaintenanceActionRow {

    private MaintenanceAction action;
    private boolean selected;

    public MaintenanceActionRow(MaintenanceAction action) {
        this.action = action;
        selected = false;
    }

    public MaintenanceAction getAction() {
        return action;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
