/*
 * Pairs a maintenance action with a selection flag that starts false and changes only through
 * setSelected; the wrapped action is set once in the constructor.
 */
package com.obromex.ubi.adapters.fleetitems;

import com.obromex.dd.networking.model.MaintenanceAction;

public class MaintenanceActionChoice {

    private MaintenanceAction action;
    private boolean selected;

    public MaintenanceActionChoice(MaintenanceAction action) {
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
